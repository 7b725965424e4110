/*
 * Shows modal prompts: single-choice lists, text or decimal input, OK or OK/Cancel messages, and a
 * date picker. Each choice goes back through one of the four nested listener interfaces. Every
 * public show method fills the shared AlertDialog.Builder, often through setTitleAndMessage. It
 * then attaches buttons or a view whose click handlers report to the listener and call close, and
 * ends with showBuilder. The show flag is raised by showBuilder and cleared by close, and it is
 * what isShowing reports, because the visible dialog is the one built by the builder rather than
 * this object.
 */
package ru.zenrenix.www.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Calendar;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class DialogMsg extends AlertDialog{
	/**
	 * The returned value matters only for the adapter-based showSpinner: true closes the list,
	 * false keeps it open for another pick.
	 */
	public interface IDialogSpinnerListener{
		public abstract boolean onResult(boolean ok, int id);
	}
	public interface IDialogEditListener{
		public abstract void onResult(boolean cancel, String text);
	}
	
	public interface IDialogQuestionListener{
		public abstract void onResult(boolean ok);
	}
	
	/**
	 * date is the value from Utils.yearMonthDay2UnitTime when OK is pressed, or 0 on Cancel.
	 */
	public interface IDialogDatePickerListener{
		public abstract void onResult(boolean ok, int date);
	}

	private Context activity;
	private AlertDialog.Builder builder;
	private boolean show = false;

	/**
	 * The theme from Preferences goes to this object's own super constructor, while the builder
	 * that produces the displayed dialogs is created from the bare context.
	 */
	public DialogMsg(Context activity){
		super(activity, Preferences.getTheme());
		this.activity = activity;
		builder = new AlertDialog.Builder(this.activity);
	}
	
	/**
	 * Overridden so callers see the show flag kept by showBuilder and close instead of this
	 * object's own window state.
	 */
	@Override
	public boolean isShowing(){
		return this.show;
	}

	public void showSpinner(String title, String strings[], final IDialogSpinnerListener listener){
		builder.setTitle(title);
		// Checked item -1 means nothing is preselected; which is the zero-based index into
		// strings, and a tap reports at once and then closes the dialog.
		builder.setSingleChoiceItems(strings, -1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(listener != null)
					listener.onResult(true, which);
				close(dialog);
			}
		});
		showBuilder();
	}
	
	public void showSpinner(String title, ListAdapter listAdapter, final IDialogSpinnerListener listener){
		builder.setTitle(title);
		builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// Closes only when the listener returns true; a listener returning false keeps the
            	// list open, and with no listener any tap closes it.
            	if(listener != null){ 
            		if(listener.onResult(true, which))
            			close(dialog);
            	}
            	else
            		close(dialog);
            }
        });
		showBuilder();
	}
	
	/**
	 * Shared by the two edit variants; the input type is the bitwise OR of class and variation,
	 * e.g. TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL admits numbers with a decimal point.
	 */
	private void showEdit(String title, String msg,  String oldText,
			int inptuTypeClass, int inputTypeVariation, final IDialogEditListener listener){
		setTitleAndMessage(title, msg);

		final EditText inputField = new EditText(activity);
		if(!Utils.isEmpty(oldText)){
			inputField.setText(oldText);
		}
		
		inputField.setInputType(inptuTypeClass | inputTypeVariation);
		
		// Without a listener no OK button is added, so Cancel is the only way out.
		if(listener != null){
			builder.setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					listener.onResult(true, inputField.getText().toString());
					close(dialog);
				}
			});
		}
		builder.setNegativeButton(activity.getString(R.string.s_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Cancel passes false with a null text while OK passes true with the field's
				// content, so a listener must test the first argument before using text.
				if(listener != null)
					listener.onResult(false, null);
				close(dialog);
			}
		});
		builder.setView(inputField);
		// Back presses and outside taps cannot dismiss it, so with a listener set the dialog ends
		// only through a button that reports to it.
		builder.setCancelable(false);
		showBuilder();
		// Called after showBuilder so the field already sits in the shown dialog when the delayed
		// focus request runs.
		showSoftKeyboardOnView(inputField, activity);
	}

	private static void showSoftKeyboardOnView(final View view, final Context activity) {
	    // The Handler binds to the calling thread's Looper, so this must run on a thread that has
	    // one, normally the UI thread; the 50 ms delay lets the dialog window appear before focus
	    // and keyboard are requested.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            view.requestFocus();
	            InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            // SHOW_IMPLICIT makes this a non-forced request; toggleSoftInput hides the
	            // keyboard instead if it is already visible.
	            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	        }
	    }, 50);
	}

	public void showEditNumDec(String title, String msg, final IDialogEditListener listener){
		// Starts with no prefilled text and accepts digits with an optional decimal point.
		showEdit(title, msg, "", InputType.TYPE_CLASS_NUMBER, InputType.TYPE_NUMBER_FLAG_DECIMAL, listener);
	}
	
	public void showEditText(String title, String msg, String oldText, final IDialogEditListener listener){
		// TYPE_NULL is zero, so the OR in showEdit leaves plain TYPE_CLASS_TEXT.
		showEdit(title, msg, oldText, InputType.TYPE_CLASS_TEXT, InputType.TYPE_NULL, listener);
	}
	
	public void showMessageWithOkAndCancel(int title, String msg, IDialogQuestionListener listener){
		showMessageWithOkAndCancel(title, msg, R.string.btn_ok, listener);
	}
	
	public void showMessageWithOkAndCancel(int title, String msg, int ok, IDialogQuestionListener listener){
		showMessageWithOkAndCancel(title, msg, 0, ok, R.string.s_cancel, listener);
	}
	
	/**
	 * A resource id of 0 or less becomes an empty title or button text, or null for the
	 * description; e.g. messageDescription 0 gives null, so no gray text is added below the
	 * message.
	 */
	public void showMessageWithOkAndCancel(int title, String msg, int messageDescription, int ok, int cancel, IDialogQuestionListener listener){
		showMessageWithOkAndCancel(
				(title > 0) ? activity.getString(title) : "",
				msg,
				(messageDescription > 0 ? activity.getString(messageDescription) : null),
				((ok > 0) ? activity.getString(ok) : ""),
				(cancel > 0) ? activity.getString(cancel) : "",
				listener);
	}
	
	/**
	 * Same mapping as the overload above, except that msg 0 becomes null, so setTitleAndMessage
	 * adds no message.
	 */
	public void showMessageWithOkAndCancel(int title, int msg, int messageDescription, int ok, int cancel, IDialogQuestionListener listener){
		showMessageWithOkAndCancel(
				(title > 0) ? activity.getString(title) : "",
				(msg > 0) ? activity.getString(msg) : null,
				(messageDescription > 0 ? activity.getString(messageDescription) : null),
				((ok > 0) ? activity.getString(ok) : ""),
				(cancel > 0) ? activity.getString(cancel) : "",
				listener);
	}
	
	private void showMessageWithOkAndCancel(String title, String msg, 
			String messageDescription, String ok, String cancel, 
			final IDialogQuestionListener listener){
		setTitleAndMessage(title, msg);

		// Both buttons are added only when a listener is given; without one the dialog has no
		// buttons and keeps the builder's cancelable setting.
		if(listener != null){
			builder.setPositiveButton(ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					listener.onResult(true);
					close(dialog);
				}
			});
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					listener.onResult(false);
					close(dialog);
				}
			});
		}
		// Extra text goes below the message as the builder's custom view, in small gray type.
		if(messageDescription != null && !messageDescription.equals("")){
			TextView editText = new TextView(activity);
			editText.setText(messageDescription);
			editText.setTextSize(activity.getResources().getDimension(R.dimen.small_text));
			editText.setTextColor(activity.getResources().getColor(R.color.gray));
			builder.setView(editText);
		}
		showBuilder();
	}
	
	public void showMessageWithOk(int title, String msg, final IDialogQuestionListener listener){
		// title goes straight to getString, so it must be a valid resource id; 0 is not mapped to
		// an empty title as in the overloads above.
		setTitleAndMessage(activity.getString(title), msg);

		builder.setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(listener != null)
					listener.onResult(true);
				close(dialog);
			}
		});
		// Not cancelable, so the OK button is the only way to close it.
		builder.setCancelable(false);
		showBuilder();
	}
	
	public void showDatePicker(int title, final IDialogDatePickerListener listener){
		final DatePicker picker = new DatePicker(activity);
		// Calendar.MONTH is zero-based, as DatePicker.init expects, so today's values pass through
		// unchanged.
		Calendar c = Calendar.getInstance();
		int nowYear = c.get(Calendar.YEAR);
		int nowMonth = c.get(Calendar.MONTH);
		int nowDay = c.get(Calendar.DAY_OF_MONTH);
		picker.init(nowYear, nowMonth, nowDay, null);
		
		setTitleAndMessage(activity.getString(title), "");
		builder.setView(picker);

		if(listener != null){
			builder.setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// getMonth is zero-based too, e.g. 15 March arrives as (year, 2, 15), and
					// Utils.yearMonthDay2UnitTime receives it in that form.
					int unixTime = Utils.yearMonthDay2UnitTime(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					listener.onResult(true, unixTime);
					close(dialog);
				}
			});
		}
		builder.setNegativeButton(activity.getString(R.string.s_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(listener != null)
					listener.onResult(false, 0);
				close(dialog);
			}
		});
		showBuilder();
	}

	
	private void setTitleAndMessage(String title, String msg){
		builder.setTitle(title);
		if(!Utils.isEmpty(msg))
			builder.setMessage(msg);
	}
	
	private void close(DialogInterface dialog){
		// Every button and list handler ends here; cancel() dismisses the dialog that
		// builder.show() produced.
		show = false;
		dialog.cancel();
	}
	
	private void showBuilder(){
		show = true;
		// builder.show() creates a new AlertDialog from the builder's current settings and
		// displays it.
		builder.show();
	}
}
