/*
 * Builds a distribution collection named Ближние with Центр as its source park and picks it from
 * the list. It then long-presses the park list's distribution button twice to turn distribution
 * off and on again. After each step, sent waits until the server's latest uni 143 and uni 153
 * values for driver 1001 match. The button's text and background drawable are checked as well.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.DistribOrdersParamsListAct;
import ru.zenrenix.www.ui.ListWithCheckBoxAct;
import ru.zenrenix.www.ui.ParkListAct;

/**
 * Job 17b: the driver makes an order distribution collection (source parks: Центр), picks it, and
 * turns the distribution off and on again from the park list; the server gets each choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DistribOrdersParamsTest {
    @Test
    public void distributionCollectionIsMadePickedAndTurnedOffAndOn() throws Exception {
        AppHost host = Steps.start();
        host.top().findViewById(R.id.btn_start_shift).performClick();
        // Before any collection is picked, the button shows Системный.
        host.waitFor("the distribution button", 20000, () -> AppHost.describe(host.top()).contains("[Распределение:\nСистемный]"));

        host.top().findViewById(R.id.btn_distribs).performClick();
        Steps.row(host, host.waitForScreen(DistribOrdersParamsListAct.class, 20000), "Добавить").performClick();
        DistribOrdersParamsAct params = host.waitForScreen(DistribOrdersParamsAct.class, 20000);
        ((EditText) params.findViewById(R.id.edit_name)).setText("Ближние");
        Steps.text(host, params, "Настроить").performClick();
        Steps.text(host, host.waitForScreen(ListWithCheckBoxAct.class, 20000), "Центр").performClick();
        // Going back twice returns from the park checklist through the collection editor to the
        // list, which now holds Ближние.
        Steps.back(host, DistribOrdersParamsAct.class);
        Steps.back(host, DistribOrdersParamsListAct.class);
        // Picking the row returns to the park list with the collection in use.
        Steps.row(host, host.top(), "Ближние").performClick();
        Button button = host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.btn_distribs);
        // The params value stays the same through all three checks; only the use value changes,
        // from 1 1 to 0 0 and back.
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 1 1");
        assertEquals("Распределение:\nБлижние", button.getText().toString());
        // The yellow background marks distribution on; the red one below marks it off.
        assertEquals(R.drawable.sel_btn_yellow_day, shadowOf(button.getBackground()).getCreatedFromResId());

        Steps.longPress(host, button);
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 0 0");
        assertEquals("Распределение:\nВыкл.", button.getText().toString());
        assertEquals(R.drawable.sel_btn_red, shadowOf(button.getBackground()).getCreatedFromResId());
        Steps.longPress(host, button);
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 1 1");
        assertEquals("Распределение:\nБлижние", button.getText().toString());
        // Toggling with long presses never leaves the park list.
        assertEquals(ParkListAct.class, host.top().getClass());
    }

    /** Waits until the last distribution params and use the server got are these. */
    private static void sent(AppHost host, String params, String use) {
        host.waitFor(params + ", " + use, 20000, () -> {
            // Synchronizing on the server reads both latest values together rather than across one
            // of its updates.
            synchronized (host.dispatch) {
                // last maps a command key to the latest value received for it, and both keys must
                // match at once.
                return params.equals(host.dispatch.driver(1001).last.get("uni 143"))
                        && use.equals(host.dispatch.driver(1001).last.get("uni 153"));
            }
        });
    }
}
