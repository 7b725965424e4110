package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
        AppHost host = AppHost.start("1001", "1234");
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.top().findViewById(R.id.btn_start_shift).performClick();
        host.waitFor("the distribution button", 20000, () -> AppHost.describe(host.top()).contains("[Распределение:\nСистемный]"));

        host.top().findViewById(R.id.btn_distribs).performClick();
        row(host.waitForScreen(DistribOrdersParamsListAct.class, 20000), "Добавить").performClick();
        DistribOrdersParamsAct params = host.waitForScreen(DistribOrdersParamsAct.class, 20000);
        ((EditText) params.findViewById(R.id.edit_name)).setText("Ближние");
        find(params, "Настроить").performClick();
        ListWithCheckBoxAct parksList = host.waitForScreen(ListWithCheckBoxAct.class, 20000);
        find(parksList, "Центр").performClick();
        back(host, DistribOrdersParamsAct.class);
        back(host, DistribOrdersParamsListAct.class);
        row(host.top(), "Ближние").performClick();
        Button button = host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.btn_distribs);
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 1 1");
        assertEquals("Распределение:\nБлижние", button.getText().toString());
        assertEquals(R.drawable.sel_btn_yellow_day, shadowOf(button.getBackground()).getCreatedFromResId());

        longPress(host, button);
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 0 0");
        assertEquals("Распределение:\nВыкл.", button.getText().toString());
        assertEquals(R.drawable.sel_btn_red, shadowOf(button.getBackground()).getCreatedFromResId());
        longPress(host, button);
        sent(host, "distribution params 5:1:1 7:0:", "use distribution 1 1");
        assertEquals("Распределение:\nБлижние", button.getText().toString());
        assertEquals(ParkListAct.class, host.top().getClass());
    }

    /** Waits until the last distribution params and use the server got are these. */
    private static void sent(AppHost host, String params, String use) {
        host.waitFor(params + ", " + use, 20000, () -> params.equals(host.dispatch.driver(1001).last.get("uni 143"))
                && use.equals(host.dispatch.driver(1001).last.get("uni 153")));
    }

    /**
     * Holds the finger on the button while the screen draws the long-press animation (as a phone
     * draws its frames) until the animation has run, then lifts it.
     */
    private static void longPress(AppHost host, View button) {
        View anim = host.top().findViewById(R.id.topmostView);
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.waitFor("the long press", 20000, () -> {
            anim.draw(frame);
            return SystemClock.uptimeMillis() - t > 1500;
        });
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void back(AppHost host, Class<? extends Activity> next) {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.waitForScreen(next, 20000);
    }

    private static View find(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no " + text + ": " + AppHost.describe(activity));
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the screen's list whose text is the given one. */
    private static View row(Activity list, String text) {
        ListView rows = list.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_text)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + ": " + AppHost.describe(list));
    }
}
