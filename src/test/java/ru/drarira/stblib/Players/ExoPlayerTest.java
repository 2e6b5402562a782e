/*
 * Runs the bridge against ExoPlayer (player setting 2), playing the shared HLS fixture from the
 * local server. The clock is advanced with idleFor, so the positions the tests check are exact.
 * Private fields of the player are read by reflection to see the engine volume and the track
 * selector's preferred language, which the bridge does not return. Tests change the default
 * locale, and it is put back after each test.
 */
package ru.drarira.stblib.Players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest extends PlayerTestSupport {
    /**
     * Saved at construction so restoreLocale can undo the tests' changes.
     */
    private final Locale locale = Locale.getDefault();

    public ExoPlayerTest() {
        // Player setting 2, which these tests show builds an ExoPlayer.
        super(2);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** What the bridge leaves unseen: the engine's volume and the track selector's preferred language. */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws ReflectiveOperationException {
        // Reads the named private field of the current a.player. The cast to T is unchecked, so
        // the call site must name the field's real type.
        Field f = ExoPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(a.player);
    }

    @Test
    public void playsHlsThroughTheBridge() throws Exception {
        // Set before play so the player picks up the German preference when it is built.
        Locale.setDefault(Locale.GERMAN);
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        play(server.url("/vod/master.m3u8"), "video");

        assertTrue(a.player instanceof ExoPlayer);
        // The media playlists hold 10 + 10 + 5 s, so the duration is 25000 ms.
        assertEquals(25000, a.stb.getDuration());
        // Audio languages in the order the master playlist lists them.
        assertEquals("en,de", a.stb.getAudioTracks());
        // The device language's audio is preferred.
        assertEquals("de", this.<DefaultTrackSelector>field("trackSelector").getParameters().preferredAudioLanguage);

        a.stb.pause();
        idleFor(2000);
        // Paused from the start, the position stays at 0 while the clock moves on 2000 ms.
        assertEquals(0, a.stb.getCurrentPosition());
        a.stb.start();
        idleFor(2000);
        assertEquals(2000, a.stb.getCurrentPosition());
        a.stb.seekTo(10000);
        a.stb.setSpeed(2);
        a.stb.setSpeed(3); // out of (0, 2]: ignored
        idleFor(1000);
        // From 10000 ms, 1000 ms at speed 2 gives 12000; the ignored speed 3 would have made it
        // 13000.
        assertEquals(12000, a.stb.getCurrentPosition());

        // A second mute keeps the level from before the first.
        SimpleExoPlayer engine = field("_mp");
        a.stb.setVolume(50);
        a.stb.setMute(true);
        a.stb.setMute(true);
        assertEquals(0, engine.getVolume(), 0);
        a.stb.setMute(false);
        // Unmuting restores the 0.5 set before the first mute, not the 0 the second mute saw.
        assertEquals(0.5f, engine.getVolume(), 0);

        idleFor(7000);
        // 7000 ms at speed 2 would cover 14000 ms, but only 13000 remain, so the position stops at
        // the 25000 end and playback ends.
        assertEquals(25000, a.stb.getCurrentPosition());
        assertFalse(MainActivity._playing);
    }

    @Test
    public void reloadedVodComesBackToItsPositionAndPause() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        String url = server.url("/vod/master.m3u8");
        play(url, "video");
        a.stb.seekTo(15000);
        a.stb.pause();
        a.player.reloadUrl("EVENT_RELOAD_URL");
        // reloadUrl asks the page to play the address again; the position and the pause are held
        // until that play.
        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));

        play(url, "video"); // as the page does when asked
        // The new play returns to the 15000 ms saved before the reload.
        assertEquals(15000, a.stb.getCurrentPosition());
        idleFor(2000);
        // Still paused: the position does not move over 2000 ms.
        assertEquals(15000, a.stb.getCurrentPosition());
        // The saved position is cleared once used.
        assertEquals(0, Controller.curVODPosition);

        // A live source has no position to come back to, and no duration, whatever its mime.
        server.putHls("/live/");
        for (String mime : new String[] {"stream", "video"}) {
            play(server.url("/live/master.m3u8"), mime);
            a.stb.seekTo(5000);
            a.player.reloadUrl("EVENT_RELOAD_URL");
            // Nothing is saved for the live source, so a later play starts without a position.
            assertEquals(0, Controller.curVODPosition);
            assertEquals(0, a.stb.getDuration());
        }
    }

    @Test
    public void unreachableAddressEndsInErrorAndReconnectReload() throws Exception {
        // A progressive source has no load listener: only the player error reloads it.
        String url = "http://127.0.0.1:" + closedPort() + "/live.ts";
        // Nothing listens on the closed port, so the connection fails.
        a.stb.play(url, "stream");

        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        // The player never prepared; the reload was driven by the error alone.
        assertFalse(MainActivity.playerPrepared);
    }
}
