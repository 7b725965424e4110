/*
 * Shows the current shift text and offers buttons to start or select a shift, end it, buy one and
 * view shift history, each of which calls ShiftManager. A Handler is given to ShiftManager between
 * onResume and onPause so its messages redraw the screen while it is visible. update() also runs
 * on each resume and on each new intent.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.ShiftManager;

public class CurrentShiftAct extends CommonAct {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.shift);
        setControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler is set on each resume and cleared in onPause, so no handler from this
        // screen stays registered while it is in the background.
        ShiftManager.setUpdateCurrentShiftActHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                update();
            }
        });
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShiftManager.setUpdateCurrentShiftActHandler(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    private void setControl() {
        findViewById(R.id.btn_start_shift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftManager.startOrSelectShift();
            }
        });
        findViewById(R.id.btn_stop_shift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftManager.offShift();
            }
        });
        findViewById(R.id.btn_shift_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftManager.requestShiftBuy();
            }
        });
        findViewById(R.id.btn_shift_hist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftManager.requestShiftHist();
            }
        });
    }

    private void update() {
        // Start and stop depend on the same flag, so exactly one of them is visible.
        setViewVisibility(findViewById(R.id.btn_start_shift), !ShiftManager.getOnShift());
        setViewVisibility(findViewById(R.id.btn_stop_shift), ShiftManager.getOnShift());
        CharSequence currentShift = ShiftManager.getCurrentShiftText(this);
        ((TextView) findViewById(R.id.tv_text)).setText(currentShift);
    }

    public static boolean show(Context context) {
        boolean isOk = true;
        try {
            Intent intent = new Intent(context, CurrentShiftAct.class);
            // Brings an existing instance to the front instead of stacking a second one, and
            // onNewIntent then refreshes it; false is returned if the activity cannot be started.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            isOk = false;
        }
        return isOk;
    }
}
