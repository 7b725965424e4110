package ru.zenrenix.www.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.view.ImgButton;

/** Steps the driver takes, shared by the tests of messages, news, shifts, profile and history. */
final class InfoSteps {
    private InfoSteps() {
    }

    /** Starts the app as driver 1001 and waits for the park list, logged in. */
    static AppHost start() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        return host;
    }

    static void click(AppHost host, Activity activity, int id) {
        tap(host, activity.findViewById(id));
    }

    /** Taps the view; an ImgButton ignores taps within 500 ms of the last one, which a driver's are not. */
    static void tap(AppHost host, View view) {
        long since = SystemClock.uptimeMillis();
        if (view instanceof ImgButton) {
            host.waitFor("a driver's pace", 20000, () -> SystemClock.uptimeMillis() - since > 500);
        }
        view.performClick();
        host.pump();
    }

    /** Opens the park list's menu (the "more" button) and taps its item with the title. */
    static void menu(AppHost host, String title) {
        Activity parks = host.waitForScreen(ParkListAct.class, 20000);
        click(host, parks, R.id.moreBtn);
        host.waitFor("menu item " + title, 20000, () -> find(parks.findViewById(R.id.menuPanel), title) != null);
        find(parks.findViewById(R.id.menuPanel), title).performClick();
        host.pump();
    }

    /** Taps the row of the screen's list that shows the text. */
    static void clickRow(AppHost host, Activity activity, String text) {
        row(host, activity, text).performClick();
        host.pump();
    }

    /** Waits for the row of the screen's list (R.id.linearLayout, else android.R.id.list) that shows the text. */
    static View row(AppHost host, Activity activity, String text) {
        View list = activity.findViewById(R.id.linearLayout) != null ? activity.findViewById(R.id.linearLayout)
                : activity.findViewById(android.R.id.list);
        host.waitFor("row " + text, 20000, () -> find(list, text) != null);
        return find(list, text);
    }

    /** The first view in the group that takes clicks and shows the text (a row, a menu item). */
    static View find(View group, String text) {
        if (group.getVisibility() != View.VISIBLE || !texts(group).contains(text)) {
            return null;
        }
        if (group.hasOnClickListeners()) {
            return group;
        }
        for (int i = 0; group instanceof ViewGroup && i < ((ViewGroup) group).getChildCount(); i++) {
            View found = find(((ViewGroup) group).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the latest toast (the app's toasts are views with R.id.text), "" when none. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : texts(toast.getView());
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return out.toString();
    }
}
