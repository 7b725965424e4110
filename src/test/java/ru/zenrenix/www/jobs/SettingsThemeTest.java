/*
 * Picks the night theme and English in the interface settings' list dialogs, checking each choice
 * by the summary on the top screen. It then backs out to the park list, which must come back with
 * English texts. A news screen opened afterwards must carry the night theme with the normal font
 * as its theme resource.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.ui.preferences.PreferencesInterfaceAct;

/** Job 18: the driver picks the night theme and English in the settings; the recreated park list and the next screen show them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {
    @Test
    public void nightThemeAndEnglishApplyToTheScreens() throws Exception {
        AppHost host = start();
        menu(host, "Настройки");
        clickPreference(host.waitForScreen(PreferencesAct.class, WAIT), "preferences_interface");
        host.pump();
        PreferencesInterfaceAct screen = host.waitForScreen(PreferencesInterfaceAct.class, WAIT);
        clickPreference(screen, "theme");
        // Running the clock 200 ms lets the choice dialog open before it is taken as the latest
        // dialog.
        host.run(200);
        // Item 1 of the theme list is clicked by position. The wait below checks the result by the
        // summary text, not by the index.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.waitFor("night theme chosen", WAIT, () -> AppHost.describe(host.top()).contains("Ночная"));
        clickPreference(screen, "lang");
        host.run(200);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        host.waitFor("English chosen", WAIT, () -> AppHost.describe(host.top()).contains("[English]"));
        // Two screens close in turn, the interface settings and then the settings menu, each with
        // a pump, so the park list resumes in the new language.
        screen.finish();
        host.pump();
        host.top().finish();
        host.pump();
        host.waitFor("the park list in English", WAIT, () -> shows(host, "[Messages]"));
        assertEquals("More", ((TextView) host.top().findViewById(R.id.moreBtn)).getText().toString());
        menu(host, "News");
        NewsListAct news = host.waitForScreen(NewsListAct.class, WAIT);
        // callGetThemeResId reads the theme the activity was given, so it proves the setting
        // reached a screen created after the change.
        assertEquals(R.style.Theme_Night_NormFont, (int) shadowOf(news).callGetThemeResId());
    }
}
