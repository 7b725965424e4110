/*
 * Fakes an installed Zello app and a Диспетчер contact, turns use_zello on, starts the app and
 * presses the park list's radio button. On ZelloAct the test picks the contact, then holds the
 * talk button down until the message info shows with "Отправка…". It then releases the button and
 * waits until that info is hidden again.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zello.sdk.Contact;
import com.zello.sdk.ContactStatus;
import com.zello.sdk.ContactType;
import com.zello.sdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.ZelloAct;

/** Job 21: with Zello on, the park list's radio button opens push-to-talk; the driver picks a contact and talks. */
@RunWith(RobolectricTestRunner.class)
public class ZelloTest {
    @Test
    public void picksAContactAndTalks() throws Exception {
        // Everything the app reads about Zello is set before start(): the launcher entry, the SDK
        // contact and the preference.
        installZello();
        Sdk.addContact(new Contact("Диспетчер", ContactType.USER, ContactStatus.AVAILABLE));
        // commit() writes the preference synchronously, so it is stored before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_zello", true).commit();
        AppHost host = start();
        host.waitForScreen(ParkListAct.class, WAIT).findViewById(R.id.radioBtn).performClick();
        host.pump();
        ZelloAct zello = host.waitForScreen(ZelloAct.class, WAIT);
        zello.findViewById(R.id.change_contact).performClick();
        host.waitFor("the contact", WAIT, () -> AppHost.describe(zello).contains("[Диспетчер] [В сети]"));
        View talk = zello.findViewById(R.id.talk);
        // Press and release go through dispatchTouchEvent rather than performClick, because
        // talking lasts from ACTION_DOWN until ACTION_UP.
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        host.waitFor("talking", WAIT, () -> zello.findViewById(R.id.message_info).getVisibility() == View.VISIBLE);
        assertTrue(AppHost.describe(zello), AppHost.describe(zello).contains("[Диспетчер] [Отправка…]"));
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        host.waitFor("the message ended", WAIT, () -> zello.findViewById(R.id.message_info).getVisibility() != View.VISIBLE);
    }

    /** The Zello app on the phone: a launcher activity of its package. */
    private static void installZello() {
        // After this, the package manager resolves a launcher intent for package net.loudtalks to
        // this entry.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "net.loudtalks";
        info.activityInfo.name = "com.loudtalks.client.ui.LaunchActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.loudtalks"), info);
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, the point is (10, 10) in the view's coordinates
        // and there is no meta state. The same helper serves both DOWN and UP.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }
}
