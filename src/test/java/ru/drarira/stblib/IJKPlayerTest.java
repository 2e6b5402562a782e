/*
 * Robolectric tests of IJKPlayer, built on PlayerTestSupport and the local HLS server it provides.
 * play lays out the surface at a given width before playing a master playlist, and the tests then
 * check which variant and audio playlists the server saw requested. They cover track choice by
 * width for VOD, seeking to the end, no track choice for live and late-starting streams, and the
 * reload that follows an unreachable address.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IJKPlayerTest extends PlayerTestSupport {
    public IJKPlayerTest() {
        super(1);
    }

    private void play(String dir, int surfaceWidth) throws InterruptedException {
        // The width decides which variant fits best. The height stays at 720.
        a.surfaceView.layout(0, 0, surfaceWidth, 720);
        play(server.url(dir + "master.m3u8"), "video");
    }

    @Test
    public void playsHlsWithLanguagesResolutionsAndSeek() throws Exception {
        // #EXT-X-ENDLIST makes the stream VOD with a duration of 25000.
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        play("/vod/", 1280);

        assertTrue(a.player instanceof IJKPlayer);
        assertTrue(a.player.isPlaying());
        assertEquals(25000, a.stb.getDuration());
        // The 1280 wide track fits the surface best and is opened.
        assertTrue(await(() -> server.requested.contains("/vod/v720.m3u8")));
        assertEquals("en,de", a.stb.getAudioTracks());
        a.stb.selectAudioTrack(1);
        // Choosing list entry 1 shows up as engine track 3.
        assertEquals(3, a.stb.getCurrentAudioTrack());
        assertTrue(await(() -> server.requested.contains("/vod/audio_en.m3u8")));

        // Two seconds after a seek to 20000 the position is 22000. Four more seconds reach the
        // 25000 end, and playback stops.
        a.stb.seekTo(20000);
        idleFor(2000);
        assertEquals(22000, a.stb.getCurrentPosition());
        idleFor(4000);
        assertEquals(25000, a.stb.getCurrentPosition());
        assertFalse(a.player.isPlaying());
    }

    @Test
    public void resolutionIsChosenOnlyForVodStartingAtZero() throws Exception {
        // No track fits a 320 wide surface: the narrowest is taken.
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        // At a width of 320 none fits, so the 360 variant is requested.
        play("/vod/", 320);
        assertTrue(await(() -> server.requested.contains("/vod/v360.m3u8")));

        // Live (no duration) and VOD starting 30 s in (live/DVR) keep the engine's track.
        server.putHls("/live/");
        play("/live/", 1280);
        server.putHls("/late/", "#EXT-X-ENDLIST", "#EXT-X-START:TIME-OFFSET=30");
        play("/late/", 1280);
        // The real-time pause gives a wrong variant request the chance to appear before its
        // absence is checked.
        Thread.sleep(300);
        assertEquals(25000, a.stb.getDuration());
        assertFalse(server.requested.contains("/live/v720.m3u8"));
        assertFalse(server.requested.contains("/late/v720.m3u8"));
    }

    @Test
    public void unreachableAddressEndsInErrorAndReconnectReload() throws Exception {
        // A closed port makes the connection fail at once.
        String url = "http://127.0.0.1:" + closedPort() + "/live.m3u8";
        a.stb.play(url, "stream");

        // A reload follows, while the player never reports prepared.
        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        assertFalse(MainActivity.playerPrepared);
    }
}
