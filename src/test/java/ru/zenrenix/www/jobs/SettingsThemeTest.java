package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.ui.preferences.PreferencesInterfaceAct;

/** Job 18: the driver picks the night theme in the settings; the next screen opened shows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {
    @Test
    public void nightThemeAppliesToTheNextScreen() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        menu(host, "Настройки");
        clickPreference(host.waitForScreen(PreferencesAct.class, 20000), "preferences_interface");
        host.pump();
        PreferencesInterfaceAct screen = host.waitForScreen(PreferencesInterfaceAct.class, 20000);
        clickPreference(screen, "theme");
        host.run(200);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.waitFor("night theme chosen", 20000, () -> AppHost.describe(host.top()).contains("Ночная"));
        screen.finish();
        host.pump();
        host.top().finish();
        host.pump();
        menu(host, "Новости");
        NewsListAct news = host.waitForScreen(NewsListAct.class, 20000);
        assertEquals(R.style.Theme_Night_NormFont, (int) shadowOf(news).callGetThemeResId());
    }

    private static void menu(AppHost host, String item) {
        host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.moreBtn).performClick();
        View view = find(host.top().findViewById(R.id.menuPanel), item);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        host.pump();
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
}
