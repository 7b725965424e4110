/*
 * Walks the shift screens from the park list's menu. With no current shift it opens the plan,
 * steps to the next day and buys a night shift there. It then opens the history and sells that
 * shift by a long click. Each step is checked both on screen and in the server's log or its record
 * of driver 1001.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.CurrentShiftAct;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;
import ru.zenrenix.www.view.ImgButton;

/** Job 12: the current shift, the plan of the next day with a buy, the history with a sell. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    @Test
    public void buysAndSellsAShift() throws Exception {
        AppHost host = Steps.start();
        Steps.menu(host, "Смены");
        Activity current = host.waitForScreen(CurrentShiftAct.class, 20000);
        assertTrue(AppHost.describe(current).contains("Нет смены"));
        Steps.tap(host, current.findViewById(R.id.btn_shift_buy));
        Activity plan = host.waitForScreen(ShiftPlanAct.class, 20000);
        Steps.row(host, plan, "Дневная");
        // The plan's text before the tap is kept, so the wait below can tell when the next day has
        // been drawn.
        String today = AppHost.describe(plan);
        Steps.tap(host, plan.findViewById(R.id.nextBtn));
        // replaceAll strips everything up to the last space, leaving the requested day in seconds.
        // Adding 86400 gives the next day: a logged "shift plan 1000" makes the next request
        // "shift plan 87400".
        int next = Integer.parseInt(host.dispatch.await("shift plan ", 20000).replaceAll(".* ", "")) + 86400;
        assertNotNull(host.dispatch.await("shift plan " + next, 20000));
        host.waitFor("the next day", 20000, () -> !AppHost.describe(plan).equals(today));
        Steps.tap(host, Steps.row(host, plan, "Ночная").findViewById(R.id.button));
        // The expected shift id is 200000 plus next / 86400 by integer division. For example, next
        // = 172800 gives 200002.
        assertNotNull(host.dispatch.await("buy shift " + (200000 + next / 86400) + " result 0", 20000));
        host.waitFor("bought", 20000, () -> Steps.toast().contains("Смена куплена"));
        // The purchase is checked on the server's record, not on screen: driver 1001's balance
        // must be 1100 within 0.01.
        assertEquals(1100f, host.dispatch.driver(1001).balance, 0.01);

        Steps.tap(host, host.waitForScreen(CurrentShiftAct.class, 20000).findViewById(R.id.btn_shift_hist));
        Activity hist = host.waitForScreen(ShiftHistAct.class, 20000);
        // a long press: the button's AnimLongClickView calls doLongClick once its 1 s circle is drawn
        ((ImgButton) Steps.row(host, hist, "Ночная").findViewById(R.id.button)).doLongClick();
        // The pump runs what the long click posted before the sell request is awaited.
        host.pump();
        assertNotNull(host.dispatch.await("sell shift ", 20000));
        // The whole description must shrink to the history's title and its empty-list text, and
        // the server must hold no shifts for 1001.
        host.waitFor("sold", 20000, () -> AppHost.describe(host.top()).equals("ShiftHistAct: [История смен] [Нет смен]"));
        assertTrue(host.dispatch.driver(1001).shifts.isEmpty());
    }
}
