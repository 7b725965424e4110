/*
 * Shows the template list from DrvMessages and lets the user pick a template, add one, or edit or
 * delete the ones marked as customer templates. update() reloads the list into templates, and
 * every list callback (count, item, row setup, button visibility) reads that field. Tapping a row
 * returns its text to the starting activity under the "template" extra and closes the screen.
 * Adding and editing share one text dialog, whose result goes to DrvMessages together with the old
 * text and is followed by a reload.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses.Template;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class TemplatesListAct extends CommonListAct {

	/**
	 * Filled only by update(); until then it is null and the list reports zero items.
	 */
	private ArrayList<Template> templates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAddBtnOnClickListener(addOnClickListener);
		setSettingBtnOnClickListener(settingOnClickListener);
		setDeleteBtnOnClickListener(deleteOnClickListener);
	}

	@Override
	protected Object getListItem(int position) {
		// Out-of-range positions and a list that has not been loaded give null rather than
		// throwing.
		return templates != null && position >= 0 && position < templates.size() ? templates.get(position) : null;
	}

	@Override
	protected int getListCount() {
		return templates != null ? templates.size() : 0;
	}

	@Override
	protected int getCaptionResource() {
		return R.string.template_msg;
	}

	@Override
	protected int getTextNotDataResource() {
		return R.string.template_not_msg;
	}

	@Override
	protected boolean isSettingsBtnVisibility(int position) {
		Template template = (Template) getListItem(position);
		// The settings button needs both the base class's permission and a customer template.
		return super.isSettingsBtnVisibility(position) && template.isCustomerTemplate();
	}

	@Override
	protected boolean isDeleteBtnVisibility(int position) {
		Template template = (Template) getListItem(position);
		// Delete follows the same rule, so built-in templates can only be picked, not changed.
		return super.isDeleteBtnVisibility(position) && template.isCustomerTemplate();
	}

	@Override
	protected void onClickItem(int position) {
		Template template = (Template) getListItem(position);

		// show() started this screen with startActivityForResult, so the caller receives the
		// chosen text under "template" with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("template", template.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void configureView(int position, View row) {
		Template template = (Template) getListItem(position);
		if (template != null) {
			TextView text = (TextView) row.findViewById(R.id.tv_text);
			text.setText(template.toString());

			// tv_info is shown only on customer templates, marking the rows that can be edited.
			setViewVisibility(row.findViewById(R.id.tv_info), template.isCustomerTemplate());

			configureButton(row.findViewById(R.id.btn_setting), template);
		}
	}

	private void configureButton(View view, Template template) {
		// Rows whose layout has no btn_setting get no tag.
		if (view != null) {
			// The setting listener reads this text back as the key of the template to edit.
			view.setTag(template.toString());
		}
	}

	@Override
	public void update() {
		// Reloaded before super.update() so anything the base refresh reads through getListCount
		// and getListItem sees the fresh list.
		templates = DrvMessages.getAllTemplates();
		super.update();
	}

	private View.OnClickListener addOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty old text gives the "new template" title and tells DrvMessages there is
			// nothing to replace.
			inputTextViewDialog("");
		}
	};

	private View.OnClickListener settingOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			inputTextViewDialog((String) v.getTag());
		}
	};

	private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Here the tag is read as a row position, not as text like the settings tag; the list
			// is reloaded after the delete.
			DrvMessages.delCustomerTemplate(getListItem((Integer) v.getTag()).toString());
			update();
		}
	};

	private void inputTextViewDialog(final String oldText) {

		// Example: add passes "" so the title is s_new_template; editing passes the template text
		// so it is s_edit_template.
		String title = getString(Utils.isEmpty(oldText) ? R.string.s_new_template : R.string.s_edit_template);
		String msg = getString(R.string.s_input_text_template);

		new DialogMsg(this).showEditText(title, msg, oldText, new DialogMsg.IDialogEditListener() {
			@Override
			public void onResult(boolean success, final String codeReturn) {
				if (success) {
					// Old text (empty for a new one) and entered text both go to DrvMessages,
					// which chooses between add, edit and delete; a cancelled dialog changes
					// nothing.
					DrvMessages.addEditOrDelCustomerTemplate(oldText, codeReturn);
					update();
				}
			}
		});
	}

	public static boolean show(Activity activity) {
		boolean result = false;
		try {
			Intent intent = new Intent(activity, TemplatesListAct.class);
			// REORDER_TO_FRONT brings an existing instance of this screen forward instead of
			// stacking another.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Request code 0; false is returned without starting anything if the activity cannot
			// be found.
			activity.startActivityForResult(intent, 0);
			result = true;
		} catch (ActivityNotFoundException e) {
		}
		return result;
	}
}
