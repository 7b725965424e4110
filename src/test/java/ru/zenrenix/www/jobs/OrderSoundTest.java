/*
 * Records every shadow media player as it is created and gives the new-order sound resource one
 * second of media info. It then offers an order and waits until one of the recorded players is
 * playing that resource.
 */
package ru.zenrenix.www.jobs;

import static ru.zenrenix.www.jobs.Steps.*;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job 25: a new order offered to the driver plays the new-order sound. */
@RunWith(RobolectricTestRunner.class)
public class OrderSoundTest {
    @Test
    public void newOrderPlaysItsSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The app's players are not reachable directly, so the create listener is the only way to
        // inspect them later.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // The phone's media framework knows the app's sound (here: one second long).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ru.taxi.zvezda/" + R.raw.event_incoming_order),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The media info must be registered before the app starts, since Robolectric's shadow
        // player needs info for a source before it can play it.
        AppHost host = start();
        host.dispatch.command("offer 1001 5001");
        host.waitForScreen(OrderViewAct.class, WAIT);
        // Matching on the resource id and STARTED ignores any other players the offer creates.
        host.waitFor("the new-order sound", WAIT, () -> players.stream().anyMatch(p ->
                p.getSourceResId() == R.raw.event_incoming_order && p.getState() == ShadowMediaPlayer.State.STARTED));
    }
}
