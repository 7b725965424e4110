/*
 * Runs a countdown alarm. alarm opens this screen, resets a static counter to 6 and starts a
 * shared once-a-second timer. Each tick lowers the counter and refreshes the open screen through
 * the static alarmAct; at zero the alarm is sent through Network and the screen is closed. The
 * declare button sends at once and the cancel button only stops the timer; both then finish. The
 * back key is swallowed, so the user has to choose a button.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.media.SoundWrapper;

public class AlarmAct extends CommonAct {

    /**
     * This is set in onCreate and cleared in onPause once the screen is finishing, so the timer
     * updates the screen only while it exists.
     */
    private static AlarmAct alarmAct = null;

    static public void setAlarmAct(AlarmAct act) {
        alarmAct = act;
    }

    private static EverySecTimer alarmTimer = null;
    /**
     * These are the seconds left, shared by the static timer and the screen.
     */
    private static int alarmCounter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.alarm);

        setAlarmAct(this);
        update();

        findViewById(R.id.declareBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                stopAlarmCounter();
                Network.getInstance().sendAlarm();
                finish();
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                stopAlarmCounter();
                finish();
            }
        });

        SoundWrapper.getInstance().playAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            setAlarmAct(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void update() {
        // This shows the remaining seconds followed by the localized unit.
        String text = alarmCounter + " " + getString(R.string.s_sec);
        TextView timerText = (TextView) findViewById(R.id.timerText);
        timerText.setText(text);
    }

    /**
     * The alert sound started in onCreate stops whenever the screen leaves view.
     */
    @Override
    protected void onStop() {
        SoundWrapper.getInstance().stop();
        super.onStop();
    }

    public static void stopAlarmCounter() {
        if (alarmTimer != null) {
            alarmTimer.stop();
        }
    }

    public static void alarm(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, AlarmAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }
        // Starting from 6, the ticks show 5, 4, 3, 2 and 1. The sixth tick reaches 0, sends the
        // alarm and stops the timer, about six seconds after the call.
        alarmCounter = 6;
        // The timer is built once and reused, so each later call only resets the counter and
        // restarts it.
        if (alarmTimer == null) {
            alarmTimer = new EverySecTimer() {
                @Override
                public void onTick() {
                    alarmCounter--;
                    if (alarmCounter > 0) {
                        if (alarmAct != null) {
                            alarmAct.update();
                        }
                    } else {
                        Network.getInstance().sendAlarm();
                        if (alarmAct != null) {
                            alarmAct.finish();
                        }
                        stop();
                    }
                }
            };
        }
        alarmTimer.start();
    }

}
