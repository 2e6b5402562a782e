/*
 * Runs the bridge against the VLC player (setting 3) on the local HLS server. Before each test the
 * activity's surface is laid out at 1280 × 720; JUnit runs this after the base class's setup, so
 * the activity already exists. The libVLC engine is read by reflection to check its volume, and
 * audio track choice is confirmed through the paths the server records. The tests cover
 * preparation rules for streams and for content of known length, and the reload at a stream's end
 * or on error.
 */
package ru.drarira.stblib.Players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest extends PlayerTestSupport {
    public VLCPlayerTest() {
        // Player setting 3, which these tests show builds a VLCPlayer.
        super(3);
    }

    @Before
    public void layOutSurface() {
        a.surfaceView.layout(0, 0, 1280, 720);
    }

    @Test
    public void playsHlsWithLanguagesAndSeekToTheEnd() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        play(server.url("/vod/master.m3u8"), "video");

        assertTrue(a.player instanceof VLCPlayer);
        assertTrue(a.player.isPlaying());
        // Unmuting a player that was never muted keeps its sound.
        a.stb.setMute(false);
        // 100 is the engine's full volume, unchanged by an unmute that followed no mute.
        assertEquals(100, engine().getVolume());
        assertEquals(25000, a.stb.getDuration());
        assertEquals("en,de", a.stb.getAudioTracks());
        // 2 is a track ID, not a position in the list.
        a.stb.selectAudioTrack(2);
        assertEquals(2, a.stb.getCurrentAudioTrack());
        // The player fetched audio_de.m3u8, so track 2 here is the de rendition.
        assertTrue(await(() -> server.requested.contains("/vod/audio_de.m3u8")));

        a.stb.seekTo(20000);
        idleFor(2000);
        // From 20000 ms, 2000 ms of clock gives 22000.
        assertEquals(22000, a.stb.getCurrentPosition());
        idleFor(4000);
        assertEquals(25000, a.stb.getCurrentPosition());
        // 4000 ms more would pass the 25000 ms end, so the position stops there and playback ends.
        assertFalse(a.player.isPlaying());
    }

    @Test
    public void theDeviceLanguagesTrackIsChosenByItsIdPastAnUnnamedOne() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        // This master replaces the fixture's: an unnamed audio track with no language comes first,
        // then English.
        server.put("/vod/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"\",URI=\"audio_de.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio_en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"a\"\nv360.m3u8\n");
        play(server.url("/vod/master.m3u8"), "video");

        // The unnamed track is left out of the list.
        assertEquals("en", a.stb.getAudioTracks());
        // The en track is current with ID 2, even though it is listed first.
        assertEquals(2, a.stb.getCurrentAudioTrack());
    }

    private MediaPlayer engine() throws Exception {
        // Reads the player's private _mp field to get the libVLC engine.
        Field engine = VLCPlayer.class.getDeclaredField("_mp");
        engine.setAccessible(true);
        return (MediaPlayer) engine.get(a.player);
    }

    @Test
    public void streamIsPreparedAtOnceOtherContentOnlyWithLength() throws Exception {
        server.putHls("/live/");
        play(server.url("/live/master.m3u8"), "stream");
        // A live stream is prepared at once and has no duration.
        assertEquals(0, a.stb.getDuration());

        a.stb.play(server.url("/live/master.m3u8"), "video");
        // The same live address played as "video" plays but is not prepared.
        assertTrue(await(() -> a.player != null && a.player.isPlaying()));
        idleFor(1000);
        // Even after 1000 ms it is still unprepared, because the content reports no length.
        assertFalse(MainActivity.playerPrepared);
    }

    @Test
    public void finiteStreamReloadsAtItsEnd() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        String url = server.url("/vod/master.m3u8");
        play(url, "stream");
        // Right after it starts, a finite source played as a stream has not been reloaded.
        assertFalse(reloaded(a, url));

        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(500)));
        // The reload came at the end: the position is at the 25000 ms duration.
        assertEquals(25000, a.stb.getCurrentPosition());
    }

    @Test
    public void unreachableAddressEndsInErrorAndReconnectReload() throws Exception {
        String url = "http://127.0.0.1:" + closedPort() + "/live.m3u8";
        // Nothing listens on this port, so loading fails.
        a.stb.play(url, "stream");

        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        // The error led to a reload without the player ever preparing.
        assertFalse(MainActivity.playerPrepared);
    }
}
