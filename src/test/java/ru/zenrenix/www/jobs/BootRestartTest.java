package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.ui.MainAct;

/** Job 27: after the phone boots the app starts itself when the setting restartTMDriver says so. */
@RunWith(RobolectricTestRunner.class)
public class BootRestartTest {
    @Test
    public void bootStartsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("restartTMDriver", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
    }
}
