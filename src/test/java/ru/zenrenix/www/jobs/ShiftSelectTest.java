/*
 * Starts the app against a server set to protocol 146 and taps the start-shift button, which opens
 * a list dialog of shifts. The first shift is picked and a second dialog is confirmed. The park
 * list must then show the parks while the server logs both the buy and the start.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;

/** Job: on a server that offers shifts (protocol 146), going on shift picks a shift in a dialog, buys and starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShiftSelectTest {
    @Test
    public void selectsAShiftAndGoesOnShift() throws Exception {
        // The protocol command is given to start, which runs the given commands before the app
        // logs in as 1001.
        AppHost host = Steps.start("set proto 146");
        host.waitFor("off shift", Steps.WAIT, () -> Steps.shows(host, "Нет смены"));
        Steps.tap(host, host.top().findViewById(R.id.btn_start_shift));
        host.waitFor("the shifts", Steps.WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shifts = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = shifts.getListView();
        // At least two shifts must be listed, so picking position 0 is a real choice among rows.
        assertTrue(list.getAdapter().getCount() >= 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The confirmation is known only as a dialog other than the shift list, so the wait
        // compares the latest dialog with it by identity.
        host.waitFor("the confirmation", Steps.WAIT, () -> ShadowAlertDialog.getLatestAlertDialog() != shifts);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor("the parks", Steps.WAIT, () -> Steps.shows(host, "[Центр"));
        // Both log lines are awaited after the parks appear, so 1000 ms is enough here. The buy's
        // line must end with result 0.
        assertTrue(host.dispatch.await("buy shift 1", 1000).endsWith("result 0"));
        assertNotNull(host.dispatch.await("start shift", 1000));
    }
}
