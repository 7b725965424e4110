/*
 * Writes a provisioning file to external storage before the application's onCreate runs, then
 * reads the connection preferences that onCreate filled in from it.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.zenrenix.www.utils.Utils;

/** Job 18: the connection settings come from <external storage>/tm_config.txt when the app is created. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMDriverApplicationTest.WithConfigFile.class)
public class TMDriverApplicationTest {
    /** The phone's storage holds the provisioning file before the app's process starts. */
    public static class WithConfigFile extends TMDriverApplication {
        @Override
        public void onCreate() {
            // The directory may not exist yet under Robolectric, so it is created first.
            File dir = Environment.getExternalStorageDirectory();
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "tm_config.txt"))) {
                // Six lines. By the assertions below, the second through sixth lines become the
                // address, port, login, password and car id. The first line is not checked.
                out.write("Звезда\n10.0.0.5\n7100\n1005\nsecret\n77\n");
            } catch (IOException e) {
                // onCreate cannot throw a checked exception, so the IOException is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            // The file has to exist before super.onCreate, because that call is where it gets
            // read.
            super.onCreate();
        }
    }

    @Test
    public void configFileSetsTheConnection() {
        assertEquals("10.0.0.5", Preferences.getServerAddress());
        // The port is stored and returned as text, not as a number.
        assertEquals("7100", Preferences.getServerPort());
        assertEquals("1005", Preferences.getLogin());
        // Only a hash of the password is stored, as an int. The 0 is returned when no hash is
        // stored.
        assertEquals(Utils.hashString("secret"), Preferences.getInt("passwordHash", 0));
        assertEquals("77", Preferences.getString("carid", ""));
    }
}
