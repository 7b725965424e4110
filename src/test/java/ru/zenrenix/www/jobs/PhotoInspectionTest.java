/*
 * Defines two inspection angles and asks for both. It opens the task list and, for each angle,
 * opens the dialog, answers the camera intent with a real JPEG through shoot, and sends. It then
 * checks both photo lines reached the server and that the app returned to the park list with the
 * photo button hidden.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.PhotoDialogAct;
import ru.zenrenix.www.ui.PhotoListAct;

/**
 * Job 20: the dispatcher asks for a photo inspection from two angles; the driver takes both photos
 * (the test plays the camera app), they reach the server, and the list empties and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInspectionTest {
    @Test
    public void bothPhotosReachTheServerAndTheListCloses() throws Exception {
        AppHost host = Steps.start();
        // The angles must be known before the inspection names them, or the rows would lack their
        // labels.
        host.dispatch.command("angles 1:Спереди,2:Сзади");
        host.dispatch.command("inspect 1001 1,2");
        host.waitFor("the photo button", 20000, () -> AppHost.describe(host.top()).contains("[Начать фотоосмотр (плановый)]"));

        host.top().findViewById(R.id.btn_photo).performClick();
        // The list reopens after each send, so it is waited for again on every pass.
        for (String angle : new String[]{"Спереди (плановый)", "Сзади (плановый)"}) {
            Steps.row(host, host.waitForScreen(PhotoListAct.class, 20000), angle).performClick();
            PhotoDialogAct dialog = host.waitForScreen(PhotoDialogAct.class, 20000);
            shoot(host, dialog);
            dialog.findViewById(R.id.btn_send).performClick();
        }
        // Each angle id appears in its own photo line. Order between the two is not checked.
        assertNotNull(host.dispatch.await("photo type 0 id 1 guid", 20000));
        assertNotNull(host.dispatch.await("photo type 0 id 2 guid", 20000));
        host.waitForScreen(ParkListAct.class, 20000);
        // With both photos sent, the park list shows no shift again.
        host.waitFor("the inspection done", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        // GONE, not just disabled, marks that no inspection remains.
        assertEquals(View.GONE, host.top().findViewById(R.id.btn_photo).getVisibility());
    }

    /** The camera app: writes a small JPEG where it was asked to and answers OK. */
    private static void shoot(AppHost host, Activity asker) throws Exception {
        // Waits until the newest outside intent is a capture request, so an earlier intent is
        // never taken by mistake.
        host.waitFor("the camera", 20000, () -> !host.outside.isEmpty()
                && MediaStore.ACTION_IMAGE_CAPTURE.equals(host.outside.get(host.outside.size() - 1).getAction()));
        // The request is removed rather than read, so the next angle's wait sees only its own
        // request.
        Intent capture = host.outside.remove(host.outside.size() - 1);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must be at the path the app put in EXTRA_OUTPUT, because the result carries no
        // data. Any valid 64×48 RGB JPEG will do.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(asker).receiveResult(capture, Activity.RESULT_OK, null);
        // pump is called so the result is handled before the caller clicks send.
        host.pump();
    }
}
