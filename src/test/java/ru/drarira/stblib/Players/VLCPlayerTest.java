package ru.drarira.stblib.Players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarira.stblib.PlayerTestSupport.await;
import static ru.drarira.stblib.PlayerTestSupport.reloaded;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class VLCPlayerTest {
    private PlayerTestSupport.Server server;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTestSupport.Server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        MainActivity.mSettings.edit().putInt("PLAYER_TYPE", 3).commit();
        MainActivity._paused = false;
        MainActivity.playerPrepared = false;
        Controller.playbackNeedPause = false;
        Controller.curVODPosition = 0;
        a.surfaceView.layout(0, 0, 1280, 720);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.close();
    }

    @Test
    public void playsHlsWithLanguagesAndSeekToTheEnd() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        a.stb.play(server.url("/vod/master.m3u8"), "video");
        assertTrue(await(() -> MainActivity.playerPrepared));

        assertTrue(a.player instanceof VLCPlayer);
        assertTrue(a.player.isPlaying());
        assertEquals(25000, a.stb.getDuration());
        assertEquals("en,de", a.stb.getAudioTracks());
        a.stb.selectAudioTrack(2);
        assertEquals(2, a.stb.getCurrentAudioTrack());
        assertTrue(await(() -> server.requested.contains("/vod/audio_de.m3u8")));

        a.stb.seekTo(20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(22000, a.stb.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(25000, a.stb.getCurrentPosition());
        assertFalse(a.player.isPlaying());
    }

    @Test
    public void streamIsPreparedAtOnceOtherContentOnlyWithLength() throws Exception {
        server.putHls("/live/");
        a.stb.play(server.url("/live/master.m3u8"), "stream");
        assertTrue(await(() -> MainActivity.playerPrepared));
        assertEquals(0, a.stb.getDuration());

        a.stb.play(server.url("/live/master.m3u8"), "video");
        assertTrue(await(() -> a.player.isPlaying()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainActivity.playerPrepared);
    }

    @Test
    public void finiteStreamReloadsAtItsEnd() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        String url = server.url("/vod/master.m3u8");
        a.stb.play(url, "stream");
        assertTrue(await(() -> MainActivity.playerPrepared));
        assertFalse(reloaded(a, url));

        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(500)));
        assertEquals(25000, a.stb.getCurrentPosition());
    }

    @Test
    public void unreachableAddressEndsInErrorAndReconnectReload() throws Exception {
        String url = "http://127.0.0.1:" + PlayerTestSupport.closedPort() + "/live.m3u8";
        a.stb.play(url, "stream");

        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        assertFalse(MainActivity.playerPrepared);
    }
}
