/*
 * Starts with server sound 1 and a start rule that plays it, and records every media player
 * created. Sound files are identified by their contents and every source gets 0.2 s of media info.
 * The driver accepts an order, the client gets in and the meter is started and closed. The test
 * then checks that the recorded names from the start sound onward are exactly that sound followed
 * by the spoken sum.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.*;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 25: the server's sound play rule 1 runs when the taximeter starts (its script plays the server's
 * sound 1), and at the end of the trip, with no rule for the end, the sum is spoken: "к оплате сто
 * рублей, спасибо".
 */
@RunWith(RobolectricTestRunner.class)
public class PriceAnnouncementTest {
    @Test
    public void startRulePlaysItsSoundAndTheSumIsSpokenAtTheEnd() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects every shadow player, so played can list what was started.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // The phone's media framework plays any sound of 0.2 s; a file's is known by what it holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "file:" + new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8); // left open: the player's
            } catch (IOException e) {
                // An unreadable descriptor yields file:?, which played lists as ?.
                return "file:?";
            }
        });
        // Every source gets 200 ms of media info, so any sound can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));

        // Both start arguments are server commands in place before the app comes up: the sound and
        // the start rule.
        AppHost host = start("sound 1 Поехали!", "set startrule 1");
        // Sound 1 must be saved and rule 1 known before the trip starts, or the start rule would
        // have nothing to play.
        host.waitFor("sound 1 saved and the rules in", WAIT, () -> SoundStorage.getSoundById(1) != null
                && SoundStorage.getSoundById(1).isSaved && SoundStorage.getSoundPlayRuleById(1) != null);
        acceptOffer(host, 5001);
        clientInside(host);
        host.waitForScreen(TaximeterAct.class, WAIT);
        host.waitFor("the start rule's sound", WAIT, () -> played(players).contains("file:Поехали!"));
        tap(host, R.id.startAndPauseBtn);
        // The meter showing 100.00 proves it is running before the long press on calc closes the
        // trip.
        host.waitFor("meter started", WAIT, () -> screen(host).contains("[100.00]"));
        longPress(host, host.top().findViewById(R.id.calcBtn));
        host.waitForScreen(BillAct.class, WAIT);
        // The total of 100 sent here is the sum spoken afterwards.
        assertNotNull(host.dispatch.await("calc completed 5001 total 100", WAIT));
        // The expected tail is the start sound, then the announcement clips by resource entry
        // name.
        List<String> spoken = List.of("file:Поехали!", "topay", "n100", "cur_rub_multi_gen", "thank");
        host.waitFor("the sum spoken", WAIT, () -> {
            List<String> played = played(players);
            // The earlier wait guarantees the start sound is present, so indexOf finds it.
            // Anything before it, such as the offer sound, is ignored.
            return played.subList(played.indexOf("file:Поехали!"), played.size()).equals(spoken);
        });
    }

    /** What the players created (and so started) so far play: a resource's name, or sound 1's file. */
    private static List<String> played(List<ShadowMediaPlayer> players) {
        List<String> names = new ArrayList<>();
        // Iterates over a copy, so a player added meanwhile does not disturb the loop.
        for (ShadowMediaPlayer p : new ArrayList<>(players)) {
            // A positive resource id is named by its entry name. A data source equal to sound 1's
            // transformed content is that sound. Anything else is ?.
            names.add(p.getSourceResId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(p.getSourceResId())
                    : DataSource.toDataSource("file:Поехали!").equals(p.getDataSource()) ? "file:Поехали!" : "?");
        }
        return names;
    }
}
