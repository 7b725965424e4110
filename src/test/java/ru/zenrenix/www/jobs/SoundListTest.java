/*
 * Hooks Robolectric's media player so every player the app creates is recorded and every file it
 * opens is named by that file's MD5. It then starts the app with sound 7 on the server, bound to
 * event 1. It checks that sound 7 is requested, saved with the right hash and bytes, and played
 * for a new offer. Adding sound 8 must bring exactly one more sound request.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static ru.zenrenix.www.jobs.Steps.*;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Job 25: the server's sounds. Its list (ids and MD5s) reaches the app, which fetches sound 7 over the
 * dispatch link, saves it as 7.s and plays it for a new order, as the driver's sound settings say.
 * When sound 8 is added, only 8 is fetched: 7's saved hash matches the list's.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundListTest {
    @Test
    public void soundsAreFetchedSavedAndPlayedForTheirEvent() throws Exception {
        // Collects the shadow of every MediaPlayer the app creates, so the wait below can look for
        // the one playing sound 7.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // The phone's media framework plays any sound; a file's is known by its MD5.
        DataSource.setFileDescriptorTransform((fd, offset) -> "md5:" + md5(fd));
        // Every source gets a 1000 ms length and no preparation delay, so a player can reach
        // STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] sound = "Новый заказ!".getBytes(StandardCharsets.UTF_8);
        // The expected hash comes from the app's own Utils.getMD5Hash over the same UTF-8 text the
        // server is given for sound 7.
        String hash = Utils.getMD5Hash(sound);

        // Sound 7 with this text and the binding of event 1 to sound 7 both exist before the app
        // logs in.
        AppHost host = start("sound 7 Новый заказ!", "event 1 7");
        host.waitFor("sound 7 asked for", WAIT, () -> host.dispatch.received().contains("<- 1001 uni 119 sounds 7"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "7.s");
        // Both the sound's entry and its isSaved flag are awaited, since the entry can be there
        // before the file is written.
        host.waitFor("sound 7 saved", WAIT, () -> SoundStorage.getSoundById(7) != null && SoundStorage.getSoundById(7).isSaved);
        assertEquals(hash, SoundStorage.getSoundById(7).hash);
        assertEquals("Новый заказ!", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        host.dispatch.command("offer 1001 5001");
        // A player matches when its data source is the "md5:" name that the descriptor transform
        // gives the saved file, and it has started.
        host.waitFor("sound 7 for the new order", WAIT, () -> players.stream().anyMatch(p ->
                DataSource.toDataSource("md5:" + hash).equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED));

        host.dispatch.command("sound 8 Заказ отменён");
        host.waitFor("sound 8 asked for", WAIT, () -> host.dispatch.received().contains("<- 1001 uni 119 sounds 8"));
        host.waitFor("sound 8 saved", WAIT, () -> SoundStorage.getSoundById(8) != null && SoundStorage.getSoundById(8).isSaved);
        // Exactly two sound requests appear in all, so adding sound 8 did not fetch 7 again. The
        // log is copied into a new list before it is streamed.
        assertEquals(2, new ArrayList<>(host.dispatch.received()).stream().filter(l -> l.contains("uni 119 sounds")).count());
    }

    /** The MD5 of what the file open at the descriptor holds. */
    private static String md5(java.io.FileDescriptor fd) {
        try {
            // Reads from the descriptor's current position to its end, so the hash is of the same
            // bytes Utils hashed for the saved sound.
            return Utils.getMD5Hash(new FileInputStream(fd).readAllBytes()); // left open: the player's descriptor
        } catch (IOException e) {
            // Wrapped as unchecked because the transform lambda cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }
}
