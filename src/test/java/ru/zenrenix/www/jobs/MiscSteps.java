package ru.zenrenix.www.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ParkListAct;

/** Shared steps of the settings, payment, map and background job tests: what the driver does on the screens. */
class MiscSteps {
    static final int WAIT = 20000;

    /** Starts the dispatch stand-in after the given dispatcher commands and the app as driver 1001; waits for the parks. */
    static AppHost start(String... commands) throws Exception {
        return start(new AppHost(null), commands);
    }

    /** As start(commands), with a host whose stand-ins the test has set up. */
    static AppHost start(AppHost host, String... commands) throws Exception {
        host.dispatch = new DispatchServer(0, "stubs/ru/zenrenix/dispatch/sample-data.txt");
        for (String command : commands) host.dispatch.command(command);
        host.launch("127.0.0.1", host.dispatch.start(), "1001", "1234");
        host.waitFor("logged in", WAIT, () -> AppHost.describe(host.top()).contains("Нет смены"));
        return host;
    }

    /** Opens the park list's menu panel ("Ещё") and clicks its item. */
    static void menu(AppHost host, String item) {
        host.waitForScreen(ParkListAct.class, WAIT).findViewById(R.id.moreBtn).performClick();
        click(find(host.top().findViewById(R.id.menuPanel), item));
        host.pump();
    }

    /** The first view under root showing the text, or of the class. */
    static View find(View root, Object textOrClass) {
        if (textOrClass instanceof Class ? ((Class<?>) textOrClass).isInstance(root)
                : root instanceof TextView && ((TextView) root).getText().toString().equals(textOrClass)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), textOrClass);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view or the row holding it. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Clicks the settings screen's entry of the key. */
    static void clickPreference(PreferenceActivity act, String key) {
        ListAdapter adapter = act.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == act.findPreference(key)) {
                act.getListView().performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    /** Types the text into the open dialog's field and presses its OK. */
    static void enter(AppHost host, String text) {
        host.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(200);
    }

    /** Presses OK in the open dialog. */
    static void ok(AppHost host) {
        host.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(200);
    }
}
