/*
 * Shows the conversation with one opponent, named by the "opponent" intent extra, and lets the
 * user send text, insert a template and delete messages. update() clears that opponent's unread
 * messages in DrvMessages, fetches the list into the shared messages field and builds a PMAdapter,
 * which draws rows from that field and the opponent. Tapping a row flips its del flag and changes
 * mCountDel, which drives the label and enabled state of the delete-checked button. Both delete
 * paths call DrvMessages.deleteMsgs per message, then save and update once. The activity registers
 * itself with DrvMessages until onDestroy, and listens for delivery broadcasts only between
 * onResume and onPause.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.DrvMessages.PersonalMessage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.ui.preferences.MessagePreferencesAct;

public class PersonalMessagesAct extends ListActivity implements IBroadcast {
    /**
     * Conversation list from DrvMessages.getPersonalMessages; row positions index into it, and
     * each element's del flag marks it as selected for deletion.
     */
    private ArrayList<PersonalMessage> messages;
    private PMAdapter msgAdapter;
    private String opponent;
    private Button mDelSelected;
    /**
     * Number of rows currently marked; onListItemClick keeps it in step with the del flags, and
     * deletion or a delivery broadcast resets it to 0.
     */
    private int mCountDel = 0;
    /**
     * Set only when the opponent extra is present; the templates button passes it as the launching
     * activity.
     */
    private Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.personal_messages);

        if (Preferences.getNoScreenTimeout()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Nothing can be loaded without an opponent, so in that case the else branch finishes at
        // once.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("opponent")) {
            activity = this;
            opponent = getIntent().getExtras().getString("opponent");

            // Loads the list and marks it read; when the list is empty no adapter is set.
            update();

            findViewById(R.id.sendBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText edit = (EditText) findViewById(R.id.editText);
                    if (edit != null) {
                        // Empty input is ignored; after a send the field is cleared for the next
                        // message.
                        if (!edit.getText().toString().equals("")) {
                            DrvMessages.send(opponent, edit.getText().toString());
                            edit.setText("");
                        }
                    }
                }
            });

            findViewById(R.id.templatesBtn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen template comes back through onActivityResult as the "template"
                    // extra.
                    TemplatesListAct.show(activity);
                }
            });

            // This registration with DrvMessages is undone in onDestroy.
            DrvMessages.setPersonalMessagesActivity(this);

            mDelSelected = (Button) findViewById(R.id.delete_checked_btn);
            // Stays disabled until at least one row is marked (mCountDel > 0).
            mDelSelected.setEnabled(false);
            mDelSelected.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes each marked row, identified to DrvMessages by opponent, direction,
                    // text and time.
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).del) {
                            DrvMessages.deleteMsgs(opponent, messages.get(i).incoming, messages.get(i).text,
                                    messages.get(i).ltime);
                        }
                    }
                    msgAdapter.notifyDataSetChanged();
                    // Saving and refreshing happen once after the loop, not once per deleted
                    // message.
                    DrvMessages.saveMessages();
                    DrvMessages.updateMessages();
                    mDelSelected.setEnabled(false);
                    mDelSelected.setText(getString(R.string.s_delete_chedked_msg));
                    mCountDel = 0;
                    // Closes the screen when nothing is left in the conversation after deletion.
                    if (messages.isEmpty())
                        finish();
                }
            });
            Button del_all = (Button) findViewById(R.id.delete_all_btn);
            del_all.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first; the dialog deletes every message, not just
                    // marked ones.
                    onCreateDeleteDialog();
                }
            });

            Button mAutoMessageBtn = (Button) findViewById(R.id.btn_auto_delete);
            mAutoMessageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagePreferencesAct.show(PersonalMessagesAct.this);
                }
            });
        } else {
            finish();
        }
    }

    public String getOpponent() {
        return opponent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Because show() uses FLAG_ACTIVITY_REORDER_TO_FRONT, a running instance is reused and
        // gets the new opponent here, and update() then reloads its list.
        opponent = intent.getExtras().getString("opponent");
        update();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                // The camera key runs Core.alarm, whose result decides whether the key counts as
                // handled.
                return Core.alarm();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        // Without a main activity in Core, the screen closes and the process exits before the
        // start completes.
        if (Core.getMainActivity() == null) {
            finish();
            System.exit(0);
        }
        super.onStart();

        // The analytics session opened here is closed in onStop, so the two calls stay paired.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        DrvMessages.setPersonalMessagesActivity(null);
    }

    /**
     * On a delivery broadcast it resets the counter and the delete-checked button; the rows' del
     * flags are not changed here.
     */
    private BroadcastReceiver msgDeliveredReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            mCountDel = 0;
            mDelSelected.setEnabled(false);
            mDelSelected.setText(getString(R.string.s_delete_chedked_msg));
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only active while the
        // screen is in the foreground.
        unregisterReceiver(msgDeliveredReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(msgDeliveredReceiver, new IntentFilter("ru.zenrenix.www.broadcast.messageisdelivered"));
        // Reloading on each resume marks newly arrived messages read and refreshes the list after
        // returning from other screens.
        update();
    }

    @SuppressWarnings("deprecation")
    private void onCreateDeleteDialog() {
        final AlertDialog adb_alert;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap; "yes" deletes all messages,
        // saves, updates and closes, while "no" only closes the dialog.
        alertDialogBuilder.setMessage(getString(R.string.s_del_request)).setCancelable(false)
                .setPositiveButton(getString(R.string.s_yes), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < messages.size(); i++) {
                            DrvMessages.deleteMsgs(opponent, messages.get(i).incoming, messages.get(i).text,
                                    messages.get(i).ltime);
                        }
                        DrvMessages.saveMessages();
                        DrvMessages.updateMessages();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.s_no), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        adb_alert = alertDialogBuilder.create();
        adb_alert.show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {

        // Guards against taps when the list is empty. Example: marking two rows gives mCountDel 2
        // and the label text plus "(2)"; unmarking one gives "(1)"; unmarking the last disables
        // the button and restores the plain label.
        if (!messages.isEmpty()) {
            if (!messages.get(position).del) {
                messages.get(position).del = true;
                msgAdapter.notifyDataSetChanged();
                mCountDel++;
            } else {
                messages.get(position).del = false;
                msgAdapter.notifyDataSetChanged();
                // The check keeps the counter from going below zero.
                if (mCountDel > 0)
                    mCountDel = mCountDel - 1;
            }
            if (mCountDel > 0) {
                mDelSelected.setEnabled(true);
                mDelSelected.setText(getString(R.string.s_delete_chedked_msg) + "(" + mCountDel + ")");
            } else {
                mDelSelected.setEnabled(false);
                mDelSelected.setText(getString(R.string.s_delete_chedked_msg));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with a non-null "template" string changes the input, and it
        // replaces the existing text rather than appending to it.
        if (resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("template");
            if (result != null) {
                EditText edit = (EditText) findViewById(R.id.editText);
                edit.setText(result);
            }
        }

    }

    public void update() {
        // Unread marks are cleared before fetching so the list is loaded in its read state.
        DrvMessages.removeUnreadedMessages(opponent);

        messages = DrvMessages.getPersonalMessages(opponent);
        if (!messages.isEmpty()) {
            // The String array holds only nulls; it only sets the row count, and getView reads the
            // real data from messages.
            msgAdapter = new PMAdapter(this, new String[messages.size()]);
            setListAdapter(msgAdapter);
        }
    }

    /**
     * Renders rows from the outer messages list and opponent instead of the adapter's own items.
     */
    private class PMAdapter extends ArrayAdapter<String> {
        Activity context;

        public PMAdapter(Activity context, String[] items) {
            super(context, R.layout.personal_message_row, items);
            this.context = context;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row when there is one and inflates the row layout only when
            // there is none.
            if (view == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.personal_message_row, null);
            }
            TextView tv = (TextView) view.findViewById(R.id.text);
            TextView timeView = (TextView) view.findViewById(R.id.time);

            // Positions past the end of messages get blank text instead of throwing.
            if (position < messages.size()) {
                PersonalMessage message = messages.get(position);
                String prefix = "";
                if (message.incoming) {
                    prefix = opponent + ": ";
                } else {
                    prefix = getString(R.string.s_im);
                }
                // Incoming rows are prefixed "opponent: " and outgoing rows with the s_im string;
                // only the prefix is bold. Example: opponent "42" and text "ok" give "42: ok" with
                // positions 0 to 4 in bold.
                Spannable spText = new SpannableString(prefix + message.text);
                spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, prefix.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The text and time views take their own clicks, so they forward them to
                // onListItemClick with this position so that tapping anywhere on the row toggles
                // selection.
                tv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        onListItemClick(null, v, position, 0);
                    }
                });
                tv.setText(spText);
                timeView.setText(message.time);
                timeView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        onListItemClick(null, v, position, 0);
                    }
                });

                LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
                // Background order: a marked row is red; otherwise an undelivered outgoing row is
                // orange, a delivered outgoing row is white and an incoming row is blue, each with
                // a day-theme variant.
                if (messages.get(position).del) {
                    mainLayout
                            .setBackgroundResource(Preferences.isDayTheme() ? R.drawable.row_red_inverse_day
                                    : R.drawable.row_red_inverse);

                } else if (!message.incoming) {
                    if (!message.delivered) {
                        mainLayout.setBackgroundResource(Preferences.isDayTheme() ? R.drawable.row_orange_day
                                : R.drawable.row_orange);
                    } else {
                        mainLayout.setBackgroundResource(Preferences.isDayTheme() ? R.drawable.row_white_day
                                : R.drawable.row_white);
                    }
                } else {
                    mainLayout.setBackgroundResource(Preferences.isDayTheme() ? R.drawable.row_blue_inverse_day
                            : R.drawable.row_blue);
                }

                // 4dp is converted to pixels for the side padding (at density 2.0 that is 8 px);
                // the bottom padding of 8 is in raw pixels.
                int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                        .getDisplayMetrics());
                mainLayout.setPadding(paddingPx, 0, paddingPx, 8);

            } else {
                tv.setText("");
                timeView.setText("");
            }

            return view;
        }
    }

    /**
     * Returns false instead of throwing when the activity cannot be started.
     */
    public static boolean show(Context master, String opponent) {
        try {
            Intent intent = new Intent(master, PersonalMessagesAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("opponent", opponent);
            master.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
