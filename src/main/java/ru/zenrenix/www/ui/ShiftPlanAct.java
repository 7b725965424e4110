/*
 * Shows the planned shifts for one date as a list whose rows each carry a buy button, and lets the
 * user step to the previous or next day or pick a date. Each navigation action sends an
 * asynchronous request to ShiftManager with the shared handler and then shows the ShiftPlan
 * loading dialog. When the handler receives a reply it closes that dialog and calls update(),
 * which re-reads ShiftManager.getPlanShifts() into shiftList, refreshes the list through the base
 * class and sets the date caption. The list callbacks and the prev/next buttons all read the
 * shiftList field. Buying closes this screen and hands the shift id to ShiftManager.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.DialogMsg;

public class ShiftPlanAct extends CommonListAct {

    private ShiftList shiftList;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates the
     * activity. It ignores the message contents, so any message closes the dialog and reloads the
     * list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
            ShiftPlanAct.this.update();
        }
    };

    /**
     * All rows share this one listener. It reads the shift id from the tag that configureView sets
     * on each button, which is why the tag can be cast to Integer.
     */
    private View.OnClickListener buyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int shiftId = (Integer) view.getTag();
            buy(shiftId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setControl();
        setAnimBlink();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When show() brings an existing instance to the front, the list is rebuilt from
        // ShiftManager's current plan instead of the stale snapshot.
        update();
    }

    @Override
    protected Object getListItem(int position) {
        // shiftList is the snapshot taken in the last update(), and the row count is read from the
        // same snapshot.
        return shiftList.get(position);
    }

    @Override
    protected void configureView(int position, View row) {
        Shift shift = (Shift) getListItem(position);

        if (shift != null) {
            TextView tvText = (TextView) row.findViewById(R.id.text);
            tvText.setMaxLines(8);
            tvText.setText(shift.getTextForPlanShift(this));

            Button btnBuy = (Button) row.findViewById(R.id.button);
            btnBuy.setText(R.string.s_buy);
            // The tag is the only link between a row's button and its shift, because the listener
            // itself is shared.
            btnBuy.setTag(shift.shiftID);
            btnBuy.setOnClickListener(buyOnClickListener);
            btnBuy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_buy, 0, 0);
        }
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.simple_list_row_with_button;
    }

    @Override
    protected int getListCount() {
        // Before the first update() the field is null, so the list reports zero rows instead of
        // failing.
        return shiftList == null ? 0 : shiftList.size();
    }

    @Override
    protected void onClickItem(int position) {
    }

    @Override
    protected int getContentView() {
        return R.layout.shifts_plan;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_shift;
    }

    @Override
    public void update() {
        // The snapshot is replaced before super.update(), so getListCount and getListItem already
        // return the new data if the base refresh calls them.
        shiftList = ShiftManager.getPlanShifts();
        super.update();
        TextView textView = (TextView) findViewById(R.id.tv_statText);
        textView.setText(shiftList.getPlanDateText(this));
    }

    private void setControl()
    {
        findViewById(R.id.prevBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The previous day is computed from the snapshot currently shown. The reply comes
                // back through handler, which closes the dialog opened on the next line.
                ShiftManager.requestPlanShiftsByDate(shiftList.getPrevDay(), handler);
                showLoadingDialog();
                setAnimInLeft();
            }
        });

        findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the previous-day button, but steps forward from the shown snapshot
                // and plays the right-side animation.
                ShiftManager.requestPlanShiftsByDate(shiftList.getNextDay(), handler);
                showLoadingDialog();
                setAnimInRight();
            }
        });

        findViewById(R.id.btn_select_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();

                setAnimBlink();
            }
        });
    }

    private void showDatePickerDialog()
    {
        DialogMsg dialogMsg = new DialogMsg(this);
        dialogMsg.showDatePicker(R.string.s_select_date, new DialogMsg.IDialogDatePickerListener() {
            @Override
            public void onResult(boolean bOkClicked, int unixTime) {
                if (bOkClicked) {
                    // The picker's unixTime is passed unchanged as the requested date. Cancelling
                    // the dialog sends no request and shows no dialog.
                    ShiftManager.requestPlanShiftsByDate(unixTime, handler);
                    showLoadingDialog();
                }

            }
        });
    }

    private void buy(int shiftId)
    {
        // The activity finishes first, and ShiftManager then performs the purchase and opens the
        // current-shift screen.
        finish();
        ShiftManager.buyShiftAndOpenCurrentShiftAct(shiftId);
    }

    private void showLoadingDialog()
    {
        LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).show(this);
    }

    /**
     * Returns true once the start request is made and false if no matching activity is found.
     * REORDER_TO_FRONT reuses an existing instance, which then reloads through onNewIntent.
     */
    public static boolean show(Context context) {
        boolean bResult = false;
        try {
            Intent intent = new Intent(context, ShiftPlanAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            bResult = true;
        } catch (ActivityNotFoundException e) {
        }
        return bResult;
    }
}
