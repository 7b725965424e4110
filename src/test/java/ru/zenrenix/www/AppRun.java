package ru.zenrenix.www;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start under Robolectric, the Android host here (not one of the tests: run it by
 * name, see README). MainAct is launched as the launcher would, connected to the dispatch stand-in
 * at -Dport (127.0.0.1) as driver -Dlogin/-Dpassword; each screen is printed and saved as PNG in
 * target/screens, and the app runs for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() {
        // Each setting falls back to a default when its system property is missing: port 7000,
        // login 1001 and password 1234. Integer.getInteger also falls back when the value is not a
        // number.
        AppHost host = new AppHost(new File("target/screens")).launch("127.0.0.1",
                Integer.getInteger("port", 7000), System.getProperty("login", "1001"), System.getProperty("password", "1234"));
        // The 1000L makes the product a long, so a large -Dseconds cannot overflow int; the
        // default 60 gives 60000 ms.
        host.run(Integer.getInteger("seconds", 60) * 1000L);
    }
}
