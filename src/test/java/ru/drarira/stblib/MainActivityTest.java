/*
 * Robolectric tests that drive MainActivity end to end. Each test writes player settings into the
 * shared preferences, starts the activity and calls the `stb` bridge object the way the page
 * would, then checks the player the activity built, the shadow media players and the WebView.
 * Playback runs on ShadowMediaPlayer, which only knows sources registered through source(); the
 * addresses come from a local HLS server. MainActivity and Controller keep state in static fields,
 * so setUp gives them known values and tearDown destroys every activity started. Tests wait by
 * running the main looper, either for a fixed clock time or by polling with
 * PlayerTestSupport.await.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Players.IPlayer.PlayerType;
import ru.drarira.stblib.Players.NativePlayerExt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity reads this same preference store under APP_PREFERENCES, so an edit made here
     * changes what the next start() or play() sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every ShadowMediaPlayer made during the test, in creation order, filled by the create
     * listener set in setUp; the last element belongs to the most recent play that built a player.
     */
    private final List<ShadowMediaPlayer> created = new ArrayList<>();
    /**
     * Kept so tearDown can destroy each activity a test started, including those a test left
     * running.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * A fresh server for each test, closed in tearDown.
     */
    private PlayerTestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTestSupport.Server();
        // Every test gets /vod/master.m3u8 and its playlists ending in #EXT-X-ENDLIST.
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.add(shadow));
        // Controller reads the settings when it loads.
        MainActivity.mSettings = context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0);
        // These fields are static, so each is set here to a known starting value rather than to
        // whatever an earlier test left.
        Controller.playbackNeedPause = false;
        MainActivity.playerPrepared = false;
        MainActivity._temporary_player = null;
    }

    @After
    public void tearDown() {
        // A player left running would go on reconnecting into the next tests.
        for (ActivityController<MainActivity> controller : started)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        // aRestoredPauseIsNotStarted sets this flag, so it is cleared after every test as well as
        // before.
        Controller.playbackNeedPause = false;
        server.close();
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView and the bridge
     * exist when this returns.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller;
    }

    private void settings(int playerType) {
        // PLAYER_TYPE is the index of the player to build. An init delay of "0" builds it without
        // waiting. commit() writes synchronously, so the next start() or play() reads the new
        // values.
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit().putInt("PLAYER_TYPE", playerType).putString("PLAYER_INIT_DELAY", "0").commit();
    }

    /** The device's media framework knows the source: it plays for 25 s. */
    private String source(String path, int preparationDelay) {
        String url = server.url(path);
        // The shadow knows the source with a duration of 25000 ms. A preparation delay of 0
        // prepares at once; a negative one leaves the player preparing until the test acts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(25000, preparationDelay));
        return url;
    }

    @Test
    public void startLoadsTheDefaultPortalOrUrlPortal() {
        MainActivity activity = start().get();
        // With no URL_PORTAL set, the default portal string resource is loaded.
        assertEquals(context.getString(R.string.default_portal_url), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The page's `stb` object is the same instance the tests call as activity.stb, so calls
        // made here are what the page would make.
        assertSame(activity.stb, shadowOf(activity.webView).getJavascriptInterface("stb"));

        // A second activity started after the preference is written loads that address instead.
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit().putString("URL_PORTAL", "http://my.portal.example/").commit();
        activity = start().get();
        assertEquals("http://my.portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void nativePlaysAndTheBridgeReachesThePlayer() throws Exception {
        settings(0);
        MainActivity activity = start().get();
        activity.stb.play(source("/vod/master.m3u8", 0), "video");
        // Preparation finishes on the main looper, so the test polls until the prepared flag and
        // the player's playing state both hold.
        assertTrue(PlayerTestSupport.await(() -> MainActivity.playerPrepared && activity.player.isPlaying()));
        assertEquals(PlayerType.Native, activity.player.getType());
        assertTrue(Controller.plPreparedTime > 0);
        // The duration comes from the 25000 ms media info registered by source().
        assertEquals(25000, activity.stb.getDuration());

        activity.stb.pause();
        assertFalse(activity.player.isPlaying());
        assertTrue(MainActivity._paused);
        // start() resumes synchronously; only the seek below needs waiting.
        activity.stb.start();
        assertTrue(activity.player.isPlaying());
        activity.stb.seekTo(10000);
        assertTrue(PlayerTestSupport.await(() -> activity.stb.getCurrentPosition() >= 10000));
        // The shadow of this play's player, used to read the volume actually applied.
        ShadowMediaPlayer shadow = created.get(created.size() - 1);
        activity.stb.setVolume(50);
        // A bridge volume of 50 becomes 0.5 on the player: the bridge works in the range 0 to 100,
        // the player in 0 to 1.
        assertEquals(0.5f, shadow.getLeftVolume(), 0.001f);
        activity.stb.setMute(true);
        // Muting sets the player's volume to 0 and keeps the earlier level aside.
        assertEquals(0f, shadow.getLeftVolume(), 0.001f);
    }

    @Test
    public void extPlays() throws Exception {
        settings(4);
        MainActivity activity = start().get();
        activity.stb.play(source("/vod/master.m3u8", 0), "video");
        assertTrue(PlayerTestSupport.await(() -> MainActivity.playerPrepared && activity.player.isPlaying()));
        // Setting 4 builds a NativePlayerExt, which plays the same shadowed source.
        assertTrue(activity.player instanceof NativePlayerExt);
    }

    /** The device's media framework with the tracks of the given types; it records the tracks selected. */
    @Implements(MediaPlayer.class)
    public static class ShadowMediaPlayerWithTracks extends ShadowMediaPlayer {
        /**
         * The track types each shadow player reports, in track index order. The field is static
         * because Robolectric creates the shadow instances; the test sets it before each call.
         */
        static int[] types = {};
        /**
         * Indexes passed to selectTrack, in call order.
         */
        static final List<Integer> selected = new ArrayList<>();

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws Exception {
            // TrackInfo has no public constructor, so the declared (int, MediaFormat) one is made
            // accessible and called.
            Constructor<MediaPlayer.TrackInfo> track = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            track.setAccessible(true);
            MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[types.length];
            // Track i of the result has types[i] as its type, so an array position is the track
            // index the player would select.
            for (int i = 0; i < types.length; i++)
                tracks[i] = track.newInstance(types[i], new MediaFormat());
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            // Records the index instead of selecting anything, so the test can see which track the
            // bridge chose.
            selected.add(index);
        }
    }

    @Test
    @Config(shadows = ShadowMediaPlayerWithTracks.class)
    public void subtitlesSelectTheTimedTextTrackWhenThereIsOne() throws Exception {
        // The same checks run for settings 0 and 4.
        for (int type : new int[] {0, 4}) {
            settings(type);
            // Without this reset, the second round would see the first round's prepared flag and
            // stop waiting at once.
            MainActivity.playerPrepared = false;
            MainActivity activity = start().get();
            activity.stb.play(source("/vod/master.m3u8", 0), "video");
            assertTrue(PlayerTestSupport.await(() -> MainActivity.playerPrepared));
            ShadowMediaPlayerWithTracks.selected.clear();
            ShadowMediaPlayerWithTracks.types = new int[] {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO};
            activity.stb.setSubtitles(1);
            // With only a video track, setSubtitles(1) selects nothing.
            assertEquals(List.of(), ShadowMediaPlayerWithTracks.selected);
            ShadowMediaPlayerWithTracks.types = new int[] {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT};
            activity.stb.setSubtitles(1);
            // With tracks [video, timed text], setSubtitles(1) selects index 1, the timed text
            // track.
            assertEquals(List.of(1), ShadowMediaPlayerWithTracks.selected);
        }
    }

    @Test
    public void html5AndRefusedAddressesCreateNoPlayer() {
        settings(5);
        MainActivity activity = start().get();
        activity.stb.play(server.url("/vod/master.m3u8"), "stream");
        // Idling runs all posted work, so a player would exist by now if one were going to be
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.player);

        settings(0);
        // With setting 0, which builds a player for a valid address in the tests above, an address
        // with an unknown scheme or an empty one still leaves none.
        activity.stb.play("htp://x", "stream");
        assertNull(activity.player);
        activity.stb.play("", "stream");
        assertNull(activity.player);
    }

    @Test
    public void temporaryPlayerServesOnePlayOnly() {
        settings(5);
        MainActivity activity = start().get();
        // A one-time override of setting 5; the source's negative preparation delay means only the
        // player's creation is checked.
        MainActivity._temporary_player = PlayerType.Native;
        activity.stb.play(source("/vod/master.m3u8", -1), "video");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerType.Native, activity.player.getType());
        activity.stb.play(server.url("/vod/master.m3u8"), "video");
        shadowOf(Looper.getMainLooper()).idle();
        // The override was used up by the first play, so setting 5 applies again and no player is
        // built.
        assertNull(activity.player);
    }

    @Test
    public void aRestoredPauseIsNotStarted() throws Exception {
        settings(0);
        MainActivity activity = start().get();
        // Set before play, this flag makes the player stop once prepared instead of starting.
        Controller.playbackNeedPause = true;
        activity.stb.play(source("/vod/master.m3u8", 0), "video");
        assertTrue(PlayerTestSupport.await(() -> MainActivity.playerPrepared));
        assertFalse(activity.player.isPlaying());
    }

    @Test
    public void aFailingStreamReconnectsThroughThePage() throws Exception {
        settings(0);
        MainActivity activity = start().get();
        // The source never finishes preparing, so the error below reaches a player still loading.
        String url = source("/live/master.m3u8", -1);
        activity.stb.play(url, "stream");
        shadowOf(Looper.getMainLooper()).idle();
        // Simulates an I/O failure on the player of this play.
        created.get(created.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The clock runs on, past the throttle of a reload made just before.
        assertTrue(PlayerTestSupport.await(() -> PlayerTestSupport.reloaded(activity, url), Duration.ofMillis(100)));
        assertFalse(MainActivity._playing);
    }

    @Test
    public void playerStartsAfterTheInitDelayAndANewerPlayReplacesAPendingOne() {
        settings(0);
        // A delay of 1000 ms between a play call and the building of its player.
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit().putString("PLAYER_INIT_DELAY", "1000").commit();
        MainActivity activity = start().get();
        activity.stb.play(source("/vod/a.m3u8", -1), "video");
        // At t = 600 ms the first play is still pending when a second one arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String newer = source("/vod/b.m3u8", -1);
        activity.stb.play(newer, "video");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // At t = 1599 ms, 1000 ms after the first play, nothing has been built: the newer call
        // replaced the pending one and restarted the wait.
        assertNull(activity.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, created.size());
        // At t = 1600 ms, 1000 ms after the newer call, exactly one player exists, and it has the
        // newer address.
        assertEquals(Uri.parse(newer), created.get(0).getSourceUri());

        // Not a whole number: the default 500 ms.
        context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit().putString("PLAYER_INIT_DELAY", "abc").commit();
        activity.stb.play(newer, "video");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        // The player from before is gone while the new play waits its 500 ms.
        assertNull(activity.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 500 ms the second player is created.
        assertEquals(2, created.size());
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without AUTOSTART, the boot broadcast starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit().putBoolean("AUTOSTART", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a broadcast receiver, outside any activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void lifecycleFollowsPauseAndReleasesThePlayer() {
        settings(0);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.stb.play(source("/vod/master.m3u8", -1), "video");
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        // on_pause is a static flag that follows the activity's own pause and resume.
        assertTrue(MainActivity.on_pause);
        controller.resume();
        assertFalse(MainActivity.on_pause);
        controller.pause().stop().destroy();
        assertNull(activity.player);
        // The media player was released on destroy: a released player is in the END state.
        assertEquals(ShadowMediaPlayer.State.END, created.get(created.size() - 1).getState());
    }
}
