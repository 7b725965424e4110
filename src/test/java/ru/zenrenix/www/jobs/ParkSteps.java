package ru.zenrenix.www.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.ParkListAct;

/** Shared steps of the park-list job tests: what the driver does on the screens. */
class ParkSteps {
    static final int WAIT = 20000;

    /** Starts the dispatch stand-in after the given dispatcher commands (e.g. "set proto 146") and the app as driver 1001. */
    static AppHost start(String... commands) throws Exception {
        AppHost host = new AppHost(null);
        host.dispatch = new DispatchServer(0, "stubs/ru/zenrenix/dispatch/sample-data.txt");
        for (String command : commands) {
            host.dispatch.command(command);
        }
        return host.launch("127.0.0.1", host.dispatch.start(), "1001", "1234");
    }

    /** Starts as start() does and goes on shift with the park list's button; waits for the parks. */
    static AppHost onShift(String... commands) throws Exception {
        AppHost host = start(commands);
        host.waitFor("off shift", WAIT, () -> AppHost.describe(host.top()).contains("Нет смены"));
        tap(host, host.top().findViewById(R.id.btn_start_shift));
        host.waitFor("the parks", WAIT, () -> shows(host, "[Центр"));
        return host;
    }

    static boolean shows(AppHost host, String text) {
        return AppHost.describe(host.top()).contains(text);
    }

    /** Opens the park list's menu panel ("Ещё") and clicks its item. */
    static void menu(AppHost host, String item) {
        tap(host, host.waitForScreen(ParkListAct.class, WAIT).findViewById(R.id.moreBtn));
        click(host, item);
    }

    /** The text of the latest toast (the app's toasts have their own view) or "". */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Opens the card of an order from the park's order list (park button, menu "orders", the order's row). */
    static OrderViewAct openOrder(AppHost host, String park, String row) {
        click(host, park);
        host.waitForScreen(MenuAct.class, WAIT);
        click(host, "Заказы");
        host.waitForScreen(OrdersListAct.class, WAIT);
        click(host, row);
        return host.waitForScreen(OrderViewAct.class, WAIT);
    }

    /** Taps a view as a driver does: the app's buttons take no second tap within 0.5 s of the last. */
    static void tap(AppHost host, View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        host.pump();
    }

    /** Clicks the visible view whose text starts with the given text (or its clickable parent, or its list row as the list does). */
    static void click(AppHost host, String text) {
        host.waitFor("\"" + text + "\"", WAIT, () -> find(host.top().getWindow().getDecorView(), text) != null);
        View v = find(host.top().getWindow().getDecorView(), text);
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                tap(host, v);
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        host.pump();
    }

    /**
     * Holds a finger on the view with the text until its screen closes: the app's long press runs
     * on the AnimLongClickView's drawing, so the screen is drawn meanwhile, as a phone does.
     */
    static void longPress(AppHost host, String text) {
        host.waitFor("\"" + text + "\"", WAIT, () -> find(host.top().getWindow().getDecorView(), text) != null);
        Activity screen = host.top();
        View decor = screen.getWindow().getDecorView();
        View v = find(decor, text);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        host.waitFor("the long press on \"" + text + "\"", WAIT, () -> {
            decor.draw(new Canvas(bitmap));
            return screen.isFinishing() || host.top() != screen;
        });
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
