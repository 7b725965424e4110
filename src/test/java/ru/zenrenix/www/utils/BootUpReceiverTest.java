/*
 * Sets restartTMDriver, broadcasts ACTION_BOOT_COMPLETED, and expects the next started activity to
 * be MainAct in package ru.taxi.zvezda.
 */
package ru.zenrenix.www.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With "restart after boot" set, the phone's boot starts this app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    @Test
    public void bootStartsThisAppsMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartTMDriver", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // started activity is read. Without this, no activity would have been started yet.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        // The package is ru.taxi.zvezda while the class sits under ru.zenrenix.www, because the
        // application id differs from the Java package.
        assertEquals(new ComponentName("ru.taxi.zvezda", "ru.zenrenix.www.ui.MainAct"), started.getComponent());
    }
}
