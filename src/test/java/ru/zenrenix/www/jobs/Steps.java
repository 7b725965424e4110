/*
 * Each step acts as driver 1001 on an AppHost: starting and logging in, tapping views or clicking
 * them by their text, walking menus, settings and dialogs, and taking an order up to the meter.
 * Every action ends with host.pump, host.run or a host wait, so the app's posted work runs before
 * the next step. Taps wait out the app's 500 ms double-tap guard. Views are found by recursive
 * walks of the view tree that skip anything not VISIBLE. The top screen is read afresh from the
 * host each time, since any step may open or close one.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.ui.HandSumAct;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.ParkListAct;

/** The job tests' shared steps: what driver 1001 does on the screens. */
final class Steps {
    /**
     * Timeout in ms for every wait here; the tests pass it to their own waits as well.
     */
    static final int WAIT = 20000;

    private Steps() {
    }

    /** Starts the dispatch stand-in after the given dispatcher commands (e.g. "set proto 146") and the app as driver 1001; waits until logged in. */
    static AppHost start(String... commands) throws Exception {
        // Builds a fresh AppHost for each call and hands it to start(host, commands).
        return start(new AppHost(null), commands);
    }

    /** As start(commands), with a host whose stand-ins the test has set up. */
    static AppHost start(AppHost host, String... commands) throws Exception {
        // Logs in as 1001 with password 1234; the tests read host.dispatch.driver(1001) for this
        // id.
        host.login("1001", "1234", commands);
        return loggedIn(host);
    }

    /**
     * Waits for the park list and the login. The data file's news come unread at login: the driver closes their notice,
     * which comes after the start-up's second, when the app shows the park list again.
     */
    static AppHost loggedIn(AppHost host) {
        host.waitForScreen(ParkListAct.class, WAIT);
        // The park list's off-shift text marks a completed login.
        host.waitFor("logged in", WAIT, () -> shows(host, "Нет смены"));
        host.waitFor("the news", WAIT, () -> News.getNewsListSize() > 0);
        long t = SystemClock.uptimeMillis(); // the app tells of unread news a second after they come (a toast if a screen covers the notice)
        // The wait ends only once uptime has passed t by more than 1000 ms, the notice's delay.
        host.waitFor("the news notice", WAIT, () -> SystemClock.uptimeMillis() - t > 1000);
        // The notice is closed with back only if it shows; when a toast carries it instead,
        // nothing needs closing.
        if (shows(host, "[Непрочитанных новостей: ")) {
            host.top().onBackPressed();
            host.pump();
        }
        return host;
    }

    /** As start(), with the sample data's tariff 1 (its record up to the "." line) replaced by the given records. */
    static AppHost startWithTariff(String records) throws Exception {
        AppHost host = new AppHost(null);
        // Reads the sample data file the host would load, so the copy keeps every other record.
        String sample = new String(Files.readAllBytes(Paths.get(host.data)), StandardCharsets.UTF_8);
        File data = File.createTempFile("dispatch", ".txt");
        data.deleteOnExit();
        // (?s) lets .*? span lines, and the lazy match stops at the first line holding only a dot,
        // so only tariff 1's record is replaced. The given records must end with their own ".\n"
        // line. As replacement text, any $ or backslash in them is treated as special.
        Files.write(data.toPath(), sample.replaceFirst("(?s)tariff\\|1\\|.*?\n\\.\n", records).getBytes(StandardCharsets.UTF_8));
        // The host then loads the temporary copy, which is deleted when the JVM exits.
        host.data = data.getPath();
        return start(host);
    }

    /** Starts as start() does and goes on shift with the park list's button; waits for the parks. */
    static AppHost onShift(String... commands) throws Exception {
        AppHost host = start(commands);
        // tap(host, id) looks on the top screen, which must be the park list after start.
        tap(host, R.id.btn_start_shift);
        host.waitFor("the parks", WAIT, () -> shows(host, "[Центр"));
        return host;
    }

    /** The top screen's class and texts (AppHost.describe). */
    static String screen(AppHost host) {
        return AppHost.describe(host.top());
    }

    static boolean shows(AppHost host, String text) {
        // A plain substring test on describe's text. Callers add describe's bracket, as in
        // "[Центр", to pin where a text begins.
        return screen(host).contains(text);
    }

    /** Waits out ImgButton's guard against double taps (one click each 500 ms of the app's clock). */
    static void pause(AppHost host) {
        long t = SystemClock.uptimeMillis();
        // The wait ends once uptime has moved more than 500 ms past this call.
        host.waitFor("a new click", WAIT, () -> SystemClock.uptimeMillis() - t > 500);
    }

    /** Taps the view as a driver does: not within 500 ms of the last tap. */
    static void tap(AppHost host, View view) {
        pause(host);
        // performClick runs the click listener directly, with no touch events; the pump then runs
        // what it posted.
        view.performClick();
        host.pump();
    }

    /** Taps the view of the top screen. */
    static void tap(AppHost host, int id) {
        tap(host, host.top().findViewById(id));
    }

    /** Taps the view or the clickable view holding it, or its list row as the list does. */
    static void click(AppHost host, View view) {
        // Climbs from the view through its parents while they are Views; the root's parent is not
        // one, which ends the loop.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // The nearest clickable view gets the tap, so clicking a label inside a button taps
            // the button.
            if (v.isClickable() || v.hasOnClickListeners()) {
                tap(host, v);
                return;
            }
            // A row that is not clickable is clicked through its AdapterView, so the list's item
            // listener gets its position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                // If no view on the way up is clickable or a list row, nothing is clicked and only
                // the pump below runs.
                break;
            }
        }
        host.pump();
    }

    /** Waits for the view with the text on the top screen, whichever it is by then, and clicks it (see click(host, view)). */
    static void click(AppHost host, String text) {
        // The top screen is read inside the lambda, so a screen that opens during the wait is
        // searched too.
        host.waitFor("\"" + text + "\"", WAIT, () -> find(host.top().getWindow().getDecorView(), text) != null);
        // find runs again after the wait, so the view clicked is the one present at this moment.
        click(host, find(host.top().getWindow().getDecorView(), text));
    }

    /** Opens the park list's menu panel ("Ещё") and clicks its item. */
    static void menu(AppHost host, String item) {
        Activity parks = host.waitForScreen(ParkListAct.class, WAIT);
        // The panel's items are looked for only after the tap on the more button, hence the wait
        // within the panel.
        tap(host, parks.findViewById(R.id.moreBtn));
        View panel = parks.findViewById(R.id.menuPanel);
        host.waitFor("menu item " + item, WAIT, () -> find(panel, item) != null);
        click(host, find(panel, item));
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

    /** Waits for the visible view on the screen whose text starts with the given one (spaces trimmed). */
    static View text(AppHost host, Activity screen, String text) {
        View decor = screen.getWindow().getDecorView();
        host.waitFor("\"" + text + "\"", WAIT, () -> find(decor, text) != null);
        return find(decor, text);
    }

    /** Waits for the row of the screen's list (R.id.linearLayout, else android.R.id.list) that shows the text. */
    static View row(AppHost host, Activity screen, String text) {
        // Screens with a layout of id linearLayout use it as their list; others use the
        // ListActivity's android.R.id.list.
        View list = screen.findViewById(R.id.linearLayout) != null ? screen.findViewById(R.id.linearLayout)
                : screen.findViewById(android.R.id.list);
        // The chosen view must be a ViewGroup, and only its direct children count as rows.
        host.waitFor("row " + text, WAIT, () -> row((ViewGroup) list, text) != null);
        return row((ViewGroup) list, text);
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches a substring anywhere in the row's joined texts, unlike find's prefix match;
            // the first matching row wins.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the row of the screen's list that shows the text. */
    static void clickRow(AppHost host, Activity screen, String text) {
        click(host, row(host, screen, text));
    }

    /** The first visible view under root whose text starts with the given one (spaces trimmed), or null. */
    static View find(View root, String text) {
        // An invisible or gone view hides its whole subtree, so nothing under it is found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = root instanceof TextView ? ((TextView) root).getText().toString() : null;
        // Both the raw and the trimmed text are tried, so leading spaces or line breaks in a label
        // don't stop a prefix match. An empty search text matches the first visible TextView.
        if (shown != null && (shown.startsWith(text) || shown.trim().startsWith(text))) {
            return root;
        }
        // Searches depth-first in child order, checking a view before its children, and returns
        // the first hit.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under root of the class, or null. */
    static <T extends View> T find(View root, Class<T> cls) {
        // Unlike the search by text, this walk has no visibility check, so a hidden view of the
        // class is returned too.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible texts under the view, each followed by a space. */
    static String texts(View view) {
        // An invisible view adds nothing, though its parent still appends a space for it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView's text is returned bare; only containers add spaces, so a row of texts A
            // and B gives "A B ".
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return out.toString();
    }

    /** The text of the latest toast (the app's toasts have their own view) or "". */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's toasts carry their own view, so the text is read from its R.id.text child.
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Back on the top screen, then waits for the next one. */
    static void back(AppHost host, Class<? extends Activity> next) {
        // Both events are sent because the back key acts on its up after a down; the wait then
        // checks which screen came up.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.waitForScreen(next, WAIT);
    }

    /**
     * Holds a finger on the view while the screen is drawn (the app's long press runs on the
     * AnimLongClickView's drawing, as a phone draws its frames) until the screen closes or 1.5 s have passed.
     */
    static void longPress(AppHost host, View view) {
        Activity screen = host.top();
        View decor = screen.getWindow().getDecorView();
        // The bitmap is the decor's size but at least 1×1, since a decor not yet laid out has
        // width or height 0.
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        // The press lands at 10,10 in the view's coordinates. The up reuses the down time t, so
        // both belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.waitFor("the long press", WAIT, () -> {
            // Each poll draws the whole screen once, which moves the AnimLongClickView's circle on
            // as a phone's frame would.
            decor.draw(frame);
            // Stops early when the press has closed the screen or opened another. Otherwise it
            // stops after 1.5 s of uptime, past the 1 s circle.
            return screen.isFinishing() || host.top() != screen || SystemClock.uptimeMillis() - t > 1500;
        });
        // The up ends the gesture even if the screen has already closed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        host.pump();
    }

    /** Clicks the settings screen's entry of the key. */
    static void clickPreference(PreferenceActivity act, String key) {
        ListAdapter adapter = act.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched by identity with the Preference the key finds, since the list
            // adapter's items are the Preference objects.
            if (adapter.getItem(i) == act.findPreference(key)) {
                // A null view is enough, because the item click that opens the preference needs
                // only the position and id.
                act.getListView().performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // A key missing from this screen fails the test at once rather than timing out.
        throw new AssertionError("no preference " + key);
    }

    /** Types the text into the open dialog's field and presses its OK. */
    static void enter(AppHost host, String text) {
        // Running 200 ms lets the dialog the click posted appear before it is taken as the latest
        // dialog.
        host.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog gets the text, and the positive button then stores it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Another 200 ms lets the dialog's close and the stored value settle before the next step.
        host.run(200);
    }

    /** OK on the question the app asks. */
    static void ok(AppHost host) {
        host.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running 200 ms after the click lets the app act on the answer before the caller goes on.
        host.run(200);
    }

    /** The dispatcher offers the order; the driver takes it, arriving in 10 minutes. */
    static void acceptOffer(AppHost host, int order) throws Exception {
        host.dispatch.command("offer 1001 " + order);
        host.waitForScreen(OrderViewAct.class, WAIT);
        tap(host, R.id.minutesButton);
        tap(host, host.top().findViewById(R.id.popupPanel).findViewWithTag("min1")); // "10"
        // The server's log must show the confirmation with 10 minutes before the screen is
        // checked.
        assertNotNull(host.dispatch.await("confirm " + order + " min 10", WAIT));
        host.waitFor("the accepted order", WAIT, () -> shows(host, "до подачи"));
    }

    /** At the place, then the client gets in. */
    static void clientInside(AppHost host) {
        tap(host, R.id.atPlaceButton);
        // The inside button is tapped only once the screen shows the at-place state.
        host.waitFor("at place", WAIT, () -> shows(host, "Клиент в машине"));
        tap(host, R.id.insideButton);
    }

    /** Without the taximeter, with the driver's card reader: order 5001's client is inside and the sum is typed by hand. */
    static AppHost handSumWithCardReader(String sum) throws Exception {
        // With the taximeter off, the client getting in leads to the hand-sum screen instead of
        // the meter.
        AppHost host = start("set taximeter 0");
        // The reader's settings go straight into the default preferences before the order; commit
        // stores them at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use2CanReader", true).putString("touCanSecureCode", "4321").commit();
        acceptOffer(host, 5001);
        clientInside(host);
        host.waitForScreen(HandSumAct.class, WAIT);
        ((EditText) host.top().findViewById(R.id.editText)).setText(sum);
        // The sum is typed but not confirmed; the caller carries on from the hand-sum screen.
        return host;
    }
}
