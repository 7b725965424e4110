/*
 * Walks the app through building an order filter collection with two source parks, picking it on
 * the park list, and switching it off and on with long presses on the filters button. Each step
 * waits for the screen it needs before touching it. After each choice the helper sent polls the
 * dispatch server until driver 1001's last recorded value under one key matches the expected
 * string. Only then are the button's label and background checked.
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
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.FilterListAct;
import ru.zenrenix.www.ui.ListWithCheckBoxAct;
import ru.zenrenix.www.ui.ParkListAct;

/**
 * Job 17a: the driver makes an order filter collection (source parks Центр and Вокзал), picks it,
 * and turns the filters off and on again from the park list; the server gets each choice.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFiltersTest {
    @Test
    public void filterCollectionIsMadePickedAndTurnedOffAndOn() throws Exception {
        AppHost host = Steps.start();
        host.top().findViewById(R.id.btn_start_shift).performClick();
        // The filters button exists only after the shift has started, so the test waits for its
        // label before clicking it.
        host.waitFor("the filters button", 20000, () -> AppHost.describe(host.top()).contains("[Фильтры заказов]"));

        host.top().findViewById(R.id.btn_order_filters).performClick();
        Steps.row(host, host.waitForScreen(FilterListAct.class, 20000), "Добавить").performClick();
        FilterAct filter = host.waitForScreen(FilterAct.class, 20000);
        ((EditText) filter.findViewById(R.id.edit_name)).setText("Мой");
        Steps.text(host, filter, "Настроить").performClick();
        ListWithCheckBoxAct parks = host.waitForScreen(ListWithCheckBoxAct.class, 20000);
        Steps.text(host, parks, "Центр").performClick();
        Steps.text(host, parks, "Вокзал").performClick();
        // Two backs are needed, from the park checklist to the filter and then to the collection
        // list, so that the new collection row can be picked.
        Steps.back(host, FilterAct.class);
        Steps.back(host, FilterListAct.class);
        Steps.row(host, host.top(), "Мой").performClick();
        Button button = host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.btn_order_filters);
        // The button is read only after the server has the choice, so its label and background
        // reflect the pick that went through.
        sent(host, "order filters 7:1:1;2");
        assertEquals("Фильтр:\nМой", button.getText().toString());
        // getCreatedFromResId names the drawable resource the background was built from: the
        // yellow selector while a filter is active, the simple one once it is off.
        assertEquals(R.drawable.sel_btn_yellow_day, shadowOf(button.getBackground()).getCreatedFromResId());

        // A long press clears the choice. The server then gets the bare prefix with nothing after
        // it, and the label falls back to the default text.
        Steps.longPress(host, button);
        sent(host, "order filters ");
        assertEquals("Фильтры заказов", button.getText().toString());
        assertEquals(R.drawable.sel_btn_simple_day, shadowOf(button.getBackground()).getCreatedFromResId());
        // A second long press restores the same collection and sends the same value as the first
        // pick.
        Steps.longPress(host, button);
        sent(host, "order filters 7:1:1;2");
        assertEquals("Фильтр:\nМой", button.getText().toString());
        // Toggling must leave the driver on the park list.
        assertEquals(ParkListAct.class, host.top().getClass());
    }

    /** Waits until the last order filters the server got are these. */
    private static void sent(AppHost host, String filters) {
        // Reads under the dispatch object's monitor, as these tests do whenever they touch its
        // state. Only the last value counts, so an earlier matching value cannot satisfy a later
        // wait.
        host.waitFor(filters, 20000, () -> {
            synchronized (host.dispatch) {
                return filters.equals(host.dispatch.driver(1001).last.get("uni 125"));
            }
        });
    }
}
