/*
 * Asks for a one-angle photo inspection, opens the task list and starts the first task. The camera
 * intent is answered with RESULT_CANCELED. The test then checks the task still reads as needing a
 * photo, no second camera intent was fired and no photo line reached the server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.PhotoDialogAct;
import ru.zenrenix.www.ui.PhotoListAct;

/** Photo inspection, task states: a capture the driver cancels in the camera leaves its task waiting for a photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureCancelTest {
    @Test
    public void cancelledCaptureLeavesTheTaskWaiting() throws Exception {
        AppHost host = Steps.start();
        // The inspection must exist before the photo button appears on the park list.
        host.dispatch.command("inspect 1001 1");
        host.waitFor("the photo button", 20000, () -> AppHost.describe(host.top()).contains("[Фотоосмотр]"));
        host.top().findViewById(R.id.btn_photo).performClick();
        ListView tasks = host.waitForScreen(PhotoListAct.class, 20000).findViewById(R.id.linearLayout);
        tasks.getChildAt(0).performClick();

        PhotoDialogAct dialog = host.waitForScreen(PhotoDialogAct.class, 20000);
        // The dialog fires the capture intent by itself. The test waits for it in host.outside.
        host.waitFor("the camera", 20000, () -> !host.outside.isEmpty());
        Intent capture = host.outside.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled result with no data is what a camera returns when the user backs out.
        shadowOf(dialog).receiveResult(capture, Activity.RESULT_CANCELED, null);
        tasks = host.waitForScreen(PhotoListAct.class, 20000).findViewById(R.id.linearLayout);
        assertEquals("Нужно снять", ((TextView) tasks.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        // Exactly one capture intent exists, so cancelling did not reopen the camera.
        assertEquals(1, host.outside.size());
        // A 0 ms await checks without waiting that nothing starting with photo type was sent.
        assertNull(host.dispatch.await("photo type", 0));
    }
}
