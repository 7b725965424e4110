package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.ui.preferences.PreferencesMainAct;

/** Job 18: the driver changes the login and password in the settings; on leaving them the app reconnects as the new driver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReconnectTest {
    @Test
    public void changedLoginReconnects() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.top().findViewById(R.id.moreBtn).performClick();
        click(find(host.top().findViewById(R.id.menuPanel), "Настройки"));
        host.pump();
        clickPreference(host.waitForScreen(PreferencesAct.class, 20000), "preferences_main");
        host.pump();
        PreferencesMainAct main = host.waitForScreen(PreferencesMainAct.class, 20000);
        enter(host, main, "login", "1002");
        enter(host, main, "password", "1234");
        main.finish();
        host.pump();
        assertNotNull(host.dispatch.await("login 1002 ok", 20000));
    }

    private static void enter(AppHost host, PreferenceActivity act, String key, String text) {
        clickPreference(act, key);
        host.run(200);
        ((EditTextPreference) act.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(200);
    }

    private static void clickPreference(PreferenceActivity act, String key) {
        ListAdapter adapter = act.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == act.findPreference(key)) {
                act.getListView().performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
