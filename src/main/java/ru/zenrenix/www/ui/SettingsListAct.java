/*
 * Base activity for settings screens built from rows that a subclass adds in update(), which runs
 * on every resume and after every returned activity. A subclass calls clearView() and then the
 * add* helpers; each helper builds one horizontal row (checkbox, label, spinner or button) and
 * appends it to the container, and each adds nothing when any argument it checks is null. Every
 * widget stores the caller's codeReturn as its tag and passes it back to the given callback, so
 * one callback can serve many rows. openList() starts ListWithCheckBoxAct and keeps one pending
 * callback, which onActivityResult consumes with the items left checked in
 * ListWithCheckBoxAct.listActivity.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;

public abstract class SettingsListAct extends CommonAct {
	/**
	 * Callback for the list opened most recently by openList; only one can be pending, so a second
	 * openList before the first result returns replaces the first callback.
	 */
	private IOpenListValuesReturn openListValuesReturn;
	/**
	 * Container that every add* row is appended to; it is null until onCreate looks it up, which
	 * is why clearView and each add* method check it.
	 */
	private LinearLayout mainLinearLayout;
	protected TextView tvCaption;
	protected EditText editName;
	
	protected interface IButtonClick {
		public void onResult(int codeReturn);
	}
	
	protected interface ICheckBoxClick {
		public void onResult(int codeReturn, boolean isChecked);
	}
	
	/**
	 * value is the selected text for String-backed spinners, but the chosen item's id, converted
	 * to a string, for ListItem-backed spinners.
	 */
	protected interface ISpinnerClick {
		public void onResult(int codeReturn, String value);
	}
	
	protected interface IOpenListValuesReturn {
		public void onResult(int codeReturn, ArrayList<String> values);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.settings_list);
		
		tvCaption = (TextView)findViewById(R.id.tv_caption);
		editName = (EditText)findViewById(R.id.edit_name);
		mainLinearLayout = (LinearLayout)findViewById(R.id.linearLayout);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			// The callback is taken and cleared before use, so a cancelled list or any other
			// returning activity cannot fire it on a later result.
			IOpenListValuesReturn pending = openListValuesReturn;
			openListValuesReturn = null;
			if (pending!=null && resultCode==RESULT_OK) {
				ArrayList<String> values = new ArrayList<String>();
				// The checked states are read from ListWithCheckBoxAct's static list, not from
				// data; for lists opened by openList each codeReturn is the source item's id as a
				// string.
				for (TMDriverClasses.ListItem el: ListWithCheckBoxAct.listActivity)
					if (el.checked)
						values.add(el.codeReturn);
				// requestCode is passed as the callback's codeReturn. This runs once per opened
				// list, and only when the list was confirmed.
				pending.onResult(requestCode, values);
			}
			// Rows are rebuilt whatever the result code, so the screen reflects changes made by
			// the callback; exceptions from the callback or the rebuild are logged, not rethrown.
			update();
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		update();
	}
	
	/**
	 * Rebuilds the rows; it runs from onResume and after every activity result. Because each add*
	 * call only appends, a rebuild that skips clearView() first would duplicate every row.
	 */
	public abstract void update();
	
	protected void clearView() {
		if (mainLinearLayout!=null)
			mainLinearLayout.removeAllViews();
	}
	
	protected void addCheckBox(String text, int codeReturn, boolean defaultChecked, ICheckBoxClick checkedClick) {
		if (mainLinearLayout!=null && checkedClick!=null && text!=null)
			mainLinearLayout.addView(getLayoutWithCheckBox(text, codeReturn, defaultChecked, checkedClick));
	}
	
	/**
	 * Spinner entries are shown as given and the callback receives the selected string;
	 * defaultValue is matched by text.
	 */
	protected void addCheckBoxAndSpinner(String text, int codeReturn, boolean defaultChecked, ArrayList<String> values,
			String defaultValue, ICheckBoxClick checkedClick, ISpinnerClick spinnerClick) {
		if (mainLinearLayout!=null && checkedClick!=null && spinnerClick!=null && text!=null &&
				values!=null && defaultValue!=null) {
			mainLinearLayout.addView(getLayoutWithCheckBoxAndSpinner(
					text, codeReturn, defaultChecked, values, defaultValue, checkedClick, spinnerClick));
		}
	}
	
	/**
	 * Overload whose spinner lists ListItem names and reports the chosen item's id; defaultValue
	 * is an id to look for, not a position.
	 */
	protected void addCheckBoxAndSpinner(String text, int codeReturn, boolean defaultChecked,
			ArrayList<TMDriverClasses.ListItem> values, int defaultValue, ICheckBoxClick checkedClick, ISpinnerClick spinnerClick) {
		if (mainLinearLayout!=null && checkedClick!=null && spinnerClick!=null && text!=null &&
				values!=null) {
			mainLinearLayout.addView(getLayoutWithCheckBoxAndSpinner(
					text, codeReturn, defaultChecked, values, defaultValue, checkedClick, spinnerClick));
		}
	}
	
	protected void addCheckBoxAndButton(String text, int codeReturn, String buttonText, boolean defaultChecked,
			ICheckBoxClick checkedClick, IButtonClick buttonClick) {
		
		if (mainLinearLayout!=null && checkedClick!=null && buttonClick!=null && text!=null &&
				buttonText!=null) {
			mainLinearLayout.addView(getLayoutWithCheckBoxAndButton(
					text, codeReturn, buttonText, defaultChecked, checkedClick, buttonClick));
		}
	}
	
	protected void addTextViewAndButton(String text, int codeReturn, String buttonText,
			IButtonClick buttonClick) {
		
		if (mainLinearLayout!=null && buttonClick!=null && text!=null &&
				buttonText!=null) {
			mainLinearLayout.addView(getLayoutWithTextViewAndButton(text, codeReturn, buttonText, buttonClick));
		}
	}
	
	protected void addTextViewAndSpinner(String text, int codeReturn,
			ArrayList<String> values, String defaultValue, ISpinnerClick spinnerClick) {
		if (mainLinearLayout!=null && spinnerClick!=null && text!=null &&
				values!=null && defaultValue!=null) {
			mainLinearLayout.addView(getLayoutWithTextViewAndSpinner(text, codeReturn,
					values, defaultValue, spinnerClick));
		}
	}
	
	private LinearLayout getLayoutWithCheckBox(String text, int codeReturn, boolean isChecked,
										ICheckBoxClick checkedClick) {
		// A lone checkbox gets wrap-content width and fills the row height; the same params object
		// is applied to both the row and the checkbox.
		TableLayout.LayoutParams layoutParams = 
				new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		LinearLayout result  = getLinearLayout(this, layoutParams);
		
		result.addView(getCheckBox(layoutParams, text, codeReturn, isChecked, checkedClick));
		
		return result;
	}
	
	private LinearLayout getLayoutWithCheckBoxAndSpinner(String text, final int codeReturn, boolean defautChecked,
			ArrayList<String> values, String defautValue, ICheckBoxClick checkedClick, final ISpinnerClick spinnerClick) {
		
		// An empty or null default selects the first entry. A default missing from the list is
		// appended and selected: values [A, B] with default C show [A, B, C] with index 2.
		int index = 0;
		// Working on a copy leaves the caller's list unchanged when the default has to be
		// appended.
		ArrayList<String> tempValues = new ArrayList<String>(values);
		
		if (defautValue!=null && defautValue.length()>0) {
			index = tempValues.indexOf(defautValue);
			if (index == -1) {
				tempValues.add(defautValue);
				index = tempValues.size()-1;
			}
		}	
		
		// Width 0 with weight 1 splits the row evenly between checkbox and spinner; the same
		// params object is shared by the row and both children.
		TableLayout.LayoutParams lpView = 
				new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpView.gravity = Gravity.CENTER_VERTICAL;
		lpView.weight=1;
		LinearLayout result  = getLinearLayout(this, lpView);
		result.addView(getCheckBox(lpView, text, codeReturn, defautChecked, checkedClick));
		result.addView(getSpinner(lpView, codeReturn, tempValues, index, spinnerClick));
		
		return result;
	}
	
	private LinearLayout getLayoutWithCheckBoxAndSpinner(String text, final int codeReturn, boolean defautChecked,
			final ArrayList<TMDriverClasses.ListItem> values, int defautValue, ICheckBoxClick checkedClick,
			final ISpinnerClick spinnerClick) {
		
		TableLayout.LayoutParams lpView = 
				new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpView.gravity = Gravity.CENTER_VERTICAL;
		lpView.weight=1;
		
		// The first item whose id equals defautValue wins; with no match the index stays -1 and is
		// passed on unchanged.
		int index = -1;
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i).id==defautValue) {
				index = i;
				break;
			}
		}
		
		LinearLayout result  = getLinearLayout(this, lpView);
		result.addView(getCheckBox(lpView, text, codeReturn, defautChecked, checkedClick));
		result.addView(getSpinnerWithListItem(lpView, text, codeReturn, values, index, spinnerClick));
		
		return result;
	}
	
	private LinearLayout getLayoutWithTextViewAndSpinner(String text, final int codeReturn,
			ArrayList<String> values, String defautValue, final ISpinnerClick spinnerClick) {
		
		// Same default handling as the checkbox variant: no default selects entry 0, and an
		// unknown default is appended and selected.
		int index = 0;
		ArrayList<String> tempValues = new ArrayList<String>(values);
		
		if (defautValue!=null && defautValue.length()>0) {
			index = tempValues.indexOf(defautValue);
			if (index == -1) {
				tempValues.add(defautValue);
				index = tempValues.size()-1;
			}
		}
		
		TableLayout.LayoutParams lpView = 
				new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		lpView.gravity = Gravity.CENTER_VERTICAL;
		lpView.weight = 1f;
		
		LinearLayout result  = getLinearLayout(this, lpView);
		
		result.addView(getTextView(lpView, text));
		result.addView(getSpinner(lpView, codeReturn, tempValues, index, spinnerClick));
		
		return result;
	}
	
	/**
	 * Builds the row inline with the same settings as getLinearLayout; any exception during
	 * building is logged and the possibly partial row is still returned.
	 */
	private LinearLayout getLayoutWithTextViewAndButton(String text, final int codeReturn, String buttonText,
							final IButtonClick buttonClick) {
		
		LinearLayout result  = new LinearLayout(this);
		try {
			TableLayout.LayoutParams lpView = 
					new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpView.gravity = Gravity.CENTER_VERTICAL;
			lpView.weight=1f;
			
			result.setPadding(1, 1, 1, 1);
			result.setLayoutParams(lpView);
			result.setOrientation(LinearLayout.HORIZONTAL);
			result.setClickable(false);
			
			result.addView(getTextView(lpView, text));
			result.addView(getButton(this, lpView, codeReturn, buttonText, buttonClick));
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return result;
	}
	
	/**
	 * Same inline construction and error handling as getLayoutWithTextViewAndButton, with a
	 * checkbox in place of the label.
	 */
	private LinearLayout getLayoutWithCheckBoxAndButton(String text, final int codeReturn,
			String buttonText, boolean defautChecked, ICheckBoxClick checkedClick, final IButtonClick buttonClick) {
		
		LinearLayout result  = new LinearLayout(this);
		try {
			TableLayout.LayoutParams lpView = 
					new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpView.gravity = Gravity.CENTER_VERTICAL;
			lpView.weight=1f;
			
			result.setPadding(1, 1, 1, 1);
			result.setLayoutParams(lpView);
			result.setOrientation(LinearLayout.HORIZONTAL);
			result.setClickable(false);
		
			result.addView(getCheckBox(lpView, text, codeReturn, defautChecked, checkedClick));
			result.addView(getButton(this, lpView, codeReturn, buttonText, buttonClick));
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return result;
	}
	
	/**
	 * Shortcut that passes isMustSelectOne as false.
	 */
	protected void openList(int codeReturn, ArrayList<TMDriverClasses.ListItem> values, String caption,
								IOpenListValuesReturn openListValuesReturn) {
		openList(codeReturn, values, false, caption, openListValuesReturn);
	}
	
	protected void openList(int codeReturn, ArrayList<TMDriverClasses.ListItem> values, boolean isMustSelectOne,
							String caption, IOpenListValuesReturn openListValuesReturn) {
		// The callback is stored before anything else, so it replaces any earlier one even when no
		// list ends up being shown.
		this.openListValuesReturn = openListValuesReturn;
		
		ArrayList<TMDriverClasses.ListItem> list = new ArrayList<TMDriverClasses.ListItem>();
		// Each item is copied into a new ListItem: the source enabled flag becomes the initial
		// checked state, and the id becomes the string codeReturn that onActivityResult collects
		// for checked items.
		for (int i = 0; i < values.size(); i++)	{
			TMDriverClasses.ListItem el = new TMDriverClasses.ListItem();
			el.name = values.get(i).name;
			el.enabled = true;
			el.longClicked = false;
			el.checked = values.get(i).enabled;
			el.codeReturn = "" + values.get(i).id;
			
			list.add(el);
		}
		
		// With no items no list is opened, yet the callback stays stored until the next
		// onActivityResult clears it.
		if (list.size()>0)
			ListWithCheckBoxAct.show(caption, R.drawable.ic_more, isMustSelectOne, SettingsListAct.this, list, codeReturn);
	}
	
	/**
	 * Label rendered through TwoTypesText's second style and fixed at three lines, the same line
	 * count the checkboxes use.
	 */
	private TextView getTextView(TableLayout.LayoutParams layoutParams, String text) {
		TextView textView = new TextView(this);
		
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setLines(3);
		
		TwoTypesText ttt = new TwoTypesText(textView.getContext());
		ttt.setSecondType(false);
		ttt.addSecond(text);
		textView.setText(ttt.getSpannable());
		
		return textView;
	}
	
	private CheckBox getCheckBox(TableLayout.LayoutParams layoutParams, String text, final int codeReturn,
									boolean defautChecked, final ICheckBoxClick checkedClick) {
		CheckBox checkBox = new CheckBox(this);
		checkBox.setLayoutParams(layoutParams);
		checkBox.setGravity(Gravity.CENTER_VERTICAL);
		checkBox.setLines(3);
		checkBox.setText(text);
		// setChecked runs before the listener is attached, so the initial state never triggers the
		// callback.
		checkBox.setChecked(defautChecked);
		// The listener reads codeReturn back from the view's tag rather than using the captured
		// value.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkedClick!=null)
					checkedClick.onResult((Integer) buttonView.getTag(), isChecked);
			}
		});
		checkBox.setTag(codeReturn);
		
		return checkBox;
	}
		
	private Spinner getSpinnerWithListItem(TableLayout.LayoutParams layoutParams,
										   String text, final int codeReturn,
										   final ArrayList<TMDriverClasses.ListItem> values,
										   int selectedIndex, final ISpinnerClick spinnerClick) {
		final Spinner spinner = new Spinner(this);
		spinner.setLayoutParams(layoutParams);
		
		// The spinner shows names but reports ids by mapping the selected position back into
		// values, so strings and values must stay index-aligned.
		ArrayList<String> strings = new ArrayList<>(values.size());
		for(TMDriverClasses.ListItem item: values) {
			strings.add(item.name);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		spinner.setBackgroundResource(Preferences.isDayTheme() ? R.drawable.sel_btn_simple_day :
			R.drawable.sel_btn_simple_night);
		spinner.setTag(codeReturn);
		spinner.setPrompt(text);
		// selectedIndex comes from the id search in the caller and is passed as is, including -1
		// when no id matched.
		spinner.setSelection(selectedIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// On each selection the visible selected text is recoloured for the current theme,
			// then the id of the item at that position is reported.
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
					long selectedId) {
				((TextView)parent.getChildAt(0)).setTextColor(Preferences.isDayTheme() ?  
							Color.BLACK :0xFFF5F5F5);
				if (spinnerClick!=null)
					spinnerClick.onResult((Integer) spinner.getTag(),
							""+values.get(selectedItemPosition).id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		return spinner;
	}
	
	/**
	 * Unlike getSpinnerWithListItem, this reports the selected text itself and sets no prompt;
	 * values must already contain any default, as the callers ensure.
	 */
	private Spinner getSpinner(TableLayout.LayoutParams layoutParams, final int codeReturn,
							ArrayList<String> values, int index, final ISpinnerClick spinnerClick) {
		final Spinner spinner = new Spinner(this);
		spinner.setLayoutParams(layoutParams);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		spinner.setBackgroundResource(Preferences.isDayTheme() ? R.drawable.sel_btn_simple_day :
				R.drawable.sel_btn_simple_night);
		spinner.setTag(codeReturn);
		spinner.setSelection(index);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
					long selectedId) {
				((TextView)parent.getChildAt(0)).setTextColor(Preferences.isDayTheme() ?  
						Color.BLACK :0xFFF5F5F5);
				if (spinnerClick!=null)
					spinnerClick.onResult((Integer) spinner.getTag(),
							spinner.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		return spinner;
	}
	
	private Button getButton(Context context, TableLayout.LayoutParams layoutParams, final int codeReturn, String text,
								final IButtonClick buttonClick) {
		Button button = new Button(context);
		button.setLayoutParams(layoutParams);
		button.setLines(2);
		button.setText(text);
		// Background and text colour follow the day or night theme at the moment the row is built;
		// a theme change shows only after the rows are rebuilt.
		if (Preferences.isDayTheme()) {
			button.setBackgroundResource(R.drawable.sel_btn_simple_day);
			button.setTextColor(Color.BLACK);
		} else {
			button.setBackgroundResource(R.drawable.sel_btn_simple_night);
			button.setTextColor(0xFFF5F5F5);
		}
		button.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
				.getDrawable(R.drawable.ic_settings), null, null, null);
		// As with checkboxes, the click handler reads codeReturn from the view's tag.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonClick!=null)
					buttonClick.onResult((Integer)v.getTag());
			}
		});
		button.setTag(codeReturn);
		
		return button;
	}
	
	/**
	 * Horizontal row container that is not itself clickable, with one pixel of padding on each
	 * side and the caller's layout params.
	 */
	private LinearLayout getLinearLayout(Context context, TableLayout.LayoutParams layoutParams) {
		LinearLayout result = new LinearLayout(context);
		
		result.setPadding(1, 1, 1, 1);
		result.setLayoutParams(layoutParams);
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setClickable(false);
		
		return result;
	}
}
