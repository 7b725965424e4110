/*
 * Builds a real APK with version name 9.9.9 and has the fake web server serve it, then runs the
 * update check from settings. The offer dialog must name the version and show no SD-card message,
 * and OK must toast the download path. The file must arrive with the served length, and an
 * ACTION_VIEW intent for it must leave the app. Finally the recovery screen must list the file.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.*;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.ApkBrowseActivity;
import ru.zenrenix.www.ui.preferences.PreferencesAct;

/** HTTP jobs: "check for updates" finds a newer version, downloads it to the download folder, and the recovery entry lists it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void newerVersionIsDownloadedAndListed() throws Exception {
        AppHost host = new AppHost(null);
        byte[] served = apk("9.9.9");
        host.web.setApk(served);
        start(host);
        menu(host, "Настройки");
        PreferencesAct settings = host.waitForScreen(PreferencesAct.class, WAIT);
        clickPreference(settings, "appUpdater");
        host.waitFor("the new version offered", WAIT, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Новая версия 9.9.9") != null);
        assertNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Нет SD-карты"));
        ok(host);
        assertTrue(toast(), toast().startsWith("Резервная копия сохранена: " + PreferencesAct.GLOBAL_DOWNLOAD_PATH));
        File apk = new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH, "TMDriver_9.9.9.apk");
        // The download counts as complete when the file holds exactly as many bytes as the served
        // APK.
        host.waitFor("the download", WAIT, () -> apk.length() == served.length);
        assertTrue(host.web.requests().toString(), host.web.requests().contains("GET /TMDriver.apk"));
        // The install prompt is recognised as an ACTION_VIEW intent in host.outside whose data
        // path equals the downloaded file's path.
        host.waitFor("the install prompt", WAIT, () -> host.outside.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && apk.getPath().equals(i.getData().getPath())));
        clickPreference(settings, "recoveryTm");
        host.pump();
        ApkBrowseActivity browse = host.waitForScreen(ApkBrowseActivity.class, WAIT);
        host.waitFor("the download listed", WAIT, () -> AppHost.describe(browse).contains("[TMDriver_9.9.9.apk]"));
    }

    /** A tiny APK of the app's package with the version name, made by Debian's aapt. */
    private static byte[] apk(String versionName) throws Exception {
        // aapt runs with this temporary folder as its working directory. It reads
        // AndroidManifest.xml from there and writes update.apk beside it.
        Path dir = Files.createTempDirectory("update");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"ru.taxi.zvezda\" android:versionCode=\"999\" android:versionName=\"" + versionName + "\"><application/></manifest>");
        // This needs aapt on the PATH and framework-res.apk at the given path. The flags work as
        // follows: -f overwrites, -M names the manifest, -I names the framework to link against,
        // and -F names the output package.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "update.apk")
                .directory(dir.toFile()).inheritIO().start();
        // A non-zero exit from aapt fails the test here, rather than later on a missing
        // update.apk.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(dir.resolve("update.apk"));
    }
}
