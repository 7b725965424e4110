package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/** Job 18: the connection settings come from tm_config.txt in the app's own external files folder when the app is created. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMDriverApplicationTest.WithConfigFile.class)
public class TMDriverApplicationTest {
    /**
     * The app's folder on the phone's storage holds the provisioning file before the app's process starts, and the
     * settings are an older install's, with its one card reader setting (2: 2Can).
     */
    public static class WithConfigFile extends TMDriverApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("cardReader", 2).commit();
            File dir = getExternalFilesDir(null);
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "tm_config.txt"))) {
                out.write("Звезда\n10.0.0.5\n7100\n1005\nsecret\n77\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void configFileSetsTheConnection() {
        assertEquals("10.0.0.5", Preferences.getServerAddress());
        assertEquals("7100", Preferences.getServerPort());
        assertEquals("1005", Preferences.getLogin());
        assertEquals(Utils.hashString("secret"), Preferences.getInt("passwordHash", 0));
        assertEquals("77", Preferences.getString("carid", ""));
    }

    @Test
    public void upgradedInstallKeepsItsCardReader() {
        assertEquals(List.of(Enums.MPosReaderEnum.TwoCan), Preferences.getMPosReaderList());
    }

    /** The system lists only the app's own process; the app is in the background when that process is not in the foreground. */
    @Test
    public void ownProcessOutOfTheForegroundIsTheBackground() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(Core.isApplicationBroughtToBackground());
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.processName = app.getApplicationInfo().processName;
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(own));
        assertTrue(Core.isApplicationBroughtToBackground());
    }
}
