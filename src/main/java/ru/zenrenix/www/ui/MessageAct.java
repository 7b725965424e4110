/*
 * Shows a text message that can close itself after a countdown and can forward taps to Core. show
 * packs into the intent the text, an optional delay with the time of the request, and the tap
 * flag. Each resume redraws from the current intent and registers the screen with Core. If the
 * screen is paused without finishing, the text is shown as a toast instead and the screen closes,
 * so a hidden message is not left behind.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.R;

public class MessageAct extends CommonAct {

    private String textMessage;
    /**
     * Replaced by the delay extra in update before the countdown starts.
     */
    private int timer = 5;
    private EverySecTimer everySecTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            // The number is shown before it is decremented, so a delay of 3 shows 3, 2, 1, 0 on
            // successive ticks and finishes on the tick where timer drops to -1.
            setTimerText(timer);
            timer--;
            if (timer < 0) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_act);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A message shown while this screen exists comes here; onResume then shows it.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core.setMessageAct(this);
        if (getIntent() != null && getIntent().getExtras() != null) {
            update(getIntent().getExtras());
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Core is unregistered before the pause proceeds.
        Core.setMessageAct(null);
        super.onPause();
        // When the pause is not part of finishing, the text survives as a toast.
        if (!isFinishing()) {
            Core.showToast(textMessage);
            finish();
        }
    }

    private void update(Bundle bundle) {
        textMessage = bundle.getString("text");
        setMessageTextAndOnClick(textMessage, bundle.getBoolean("use_on_click", false));
        // A delay of zero or less means no countdown, and the message stays until the screen is
        // paused or closed.
        timer = bundle.getInt("delay", 0);
        if (timer > 0) {
            long time = bundle.getLong("time", 0);
            // A delayed message requested more than 5000 ms ago is dropped at once instead of
            // being counted down; a time of 0 skips this check.
            if (time != 0 && (System.currentTimeMillis() - time) > 5000) {
                finish();
            } else {
                everySecTimer.start();
                // Shows the full delay at once rather than waiting for the first tick.
                setTimerText(timer);
            }
        }
    }

    private void setMessageTextAndOnClick(String textMessage, boolean useOnClick) {
        TextView tv = (TextView) findViewById(R.id.tv_message_text);
        if (tv != null) {
            tv.setText(textMessage);
            if (useOnClick) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Core.onClickInMessage();
                    }
                });
            }
        }
    }

    private void setTimerText(int timer) {
        TextView tv = (TextView) findViewById(R.id.tv_close_text);
        if (tv != null) {
            String text = getString(R.string.msgf_so) + timer + getString(R.string.msgf_sc);
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }

    public static boolean show(Context context, String text, int delay, boolean useOnClick) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, MessageAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("text", text);
            // time and delay are put only when delay is non-zero; otherwise update reads delay 0
            // and shows no countdown.
            if (delay != 0) {
                intent.putExtra("time", System.currentTimeMillis());
                intent.putExtra("delay", delay);
            }
            intent.putExtra("use_on_click", useOnClick);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ignored) {
        }
        return result;
    }
}
