/*
 * Robolectric tests of Controller's reload logic, of NativePlayer's counting and audio choice, and
 * of checkUrl. Reloads are seen as the last JavaScript evaluated on a WebView shadow. setUp sets
 * the MainActivity statics the Controller reads, calls Controller.release, and resets the private
 * statics reloadUrlTime, recentlyReloaded and lastPosition by reflection. That way no reload
 * window or freeze count carries over from another test.
 */
package ru.drarira.stblib.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.Players.IPlayer;
import ru.drarira.stblib.Players.NativePlayer;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WebView webView;
    private final Uri uri = Uri.parse("http://127.0.0.1/live.m3u8");

    @Before
    public void setUp() throws Exception {
        // Controller reads its settings through this static field.
        MainActivity.mSettings = context.getSharedPreferences(MainActivity.APP_PREFERENCES, 0);
        // The mime type becomes the second argument of stb.play.
        MainActivity._mime = "stream";
        // Only a playing state lets freeze samples count.
        MainActivity._playing = true;
        webView = new WebView(context);
        Controller.release();
        // A reloadUrlTime of 0 means no recent reload, so the first reloadUrl runs at once.
        setStatic("reloadUrlTime", 0L);
        setStatic("recentlyReloaded", false);
        setStatic("lastPosition", -1L);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = Controller.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Null when the WebView has evaluated nothing yet.
     */
    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void checkFreezReloadsOnSeventhEqualSampleThenSkipsOne() {
        // Six equal positions of 1000 stay below the limit. The seventh triggers the reload.
        for (int i = 0; i < 6; i++)
            Controller.checkFreez(1000, webView, uri);
        assertNull(lastJs());
        Controller.checkFreez(1000, webView, uri);
        assertEquals("javascript:(function() {stb.play('http://127.0.0.1/live.m3u8','stream');})()", lastJs());

        // A zero position or a paused player never counts.
        setUpQuietly();
        for (int i = 0; i < 8; i++)
            Controller.checkFreez(0, webView, uri);
        MainActivity._playing = false;
        for (int i = 0; i < 8; i++)
            Controller.checkFreez(500, webView, uri);
        // setUp replaced webView, so null shows that neither loop reloaded.
        assertNull(lastJs());
    }

    /**
     * Wraps setUp's checked exception so that it can be called inside a test.
     */
    private void setUpQuietly() {
        try {
            setUp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void reloadWithin5500msIsDelayedOnceAndFurtherRequestsDropped() {
        Controller.reloadUrl(webView, uri, Controller.EVENT_RELOAD_URL);
        assertTrue(lastJs().contains("stb.play"));
        WebView other = new WebView(context);
        // Within the window the first extra request is kept for later, and the next one, with
        // another URL, is dropped.
        Controller.reloadUrl(other, uri, Controller.EVENT_RELOAD_URL);
        Controller.reloadUrl(other, Uri.parse("http://127.0.0.1/other"), Controller.EVENT_RELOAD_URL);
        assertNull(shadowOf(other).getLastEvaluatedJavascript());

        // Advancing the fake clock runs the delayed reload, which plays the URL it kept, not the
        // dropped one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("javascript:(function() {stb.play('http://127.0.0.1/live.m3u8','stream');})()",
                shadowOf(other).getLastEvaluatedJavascript());

        // stopReloadUrl cancels a pending reload.
        Controller.reloadUrl(other, Uri.parse("http://127.0.0.1/third"), Controller.EVENT_RELOAD_URL);
        // The pending third reload is cancelled, so the WebView still shows the earlier call.
        Controller.stopReloadUrl();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertFalse(shadowOf(other).getLastEvaluatedJavascript().contains("third"));
    }

    @Test
    public void checkFreezSystemsWindowsAndPerEventLimits() throws Exception {
        // Before the stream is prepared every event reloads.
        Controller.reloadUrl(webView, uri, Controller.EVENT_IJK_BUFFERING);
        assertTrue(lastJs().contains("stb.play"));

        // In the first 10 s after prepare, events are refused.
        WebView wv = new WebView(context);
        // Five seconds after prepare, inside the refusing window.
        Controller.plPreparedTime = System.currentTimeMillis() - 5000;
        Controller.reloadUrl(wv, uri, Controller.EVENT_FREEZ);
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());

        // Between 10 s and 50 s they are only counted: two buffering events disable it, four
        // freezes disable those, one out-of-memory event disables it.
        Controller.plPreparedTime = System.currentTimeMillis() - 20000;
        // Two buffering events and one OOM event reach their limits. Three freezes stay under the
        // limit of four, so freezes remain active.
        for (String event : Arrays.asList(Controller.EVENT_IJK_BUFFERING, Controller.EVENT_IJK_BUFFERING,
                Controller.EVENT_FREEZ, Controller.EVENT_FREEZ, Controller.EVENT_FREEZ, Controller.EVENT_EXO_OOM))
            Controller.reloadUrl(wv, uri, event);
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());

        // After 50 s: disabled events stay refused, active ones reload.
        Controller.plPreparedTime = System.currentTimeMillis() - 60000;
        Controller.reloadUrl(wv, uri, Controller.EVENT_IJK_BUFFERING);
        Controller.reloadUrl(wv, uri, Controller.EVENT_EXO_OOM);
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        // Clearing reloadUrlTime keeps the earlier reload's window from delaying this one.
        setStatic("reloadUrlTime", 0L);
        Controller.reloadUrl(wv, uri, Controller.EVENT_FREEZ);
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("stb.play"));
    }

    @Test
    public void reloadByCountEventsReloadsOnlyWithinTheWindow() throws Exception {
        IPlayer player = new NativePlayer();
        player.setWebView(webView);
        // ShadowMediaPlayer needs media info for the data source, here a duration of 1000 and no
        // preparation delay, before setDataSource works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.setDataSource(context, uri);
        long now = System.currentTimeMillis();
        // One event 15 s old, which falls outside the 10 s window.
        List<Long> events = new ArrayList<>(Arrays.asList(now - 15000));
        // Each call drops events older than the window and adds the current one. So the list reads
        // 1, then 2, and the third call reaches the limit of 3, reloads and empties the list.
        events = player.reloadByCountEvents("EVENT_RELOAD_URL", events, 3, 10000);
        events = player.reloadByCountEvents("EVENT_RELOAD_URL", events, 3, 10000);
        assertEquals(2, events.size());
        assertNull(lastJs());
        events = player.reloadByCountEvents("EVENT_RELOAD_URL", events, 3, 10000);
        assertTrue(events.isEmpty());
        assertTrue(lastJs().contains("stb.play('http://127.0.0.1/live.m3u8'"));
        player.release();
    }

    @Test
    public void findAudioTracksLocalePrefersDeviceLanguageThenNeighbours() {
        IPlayer player = new NativePlayer();
        // The default locale is JVM-wide, so it is restored in finally.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            // "rus" matches Russian. Without it, "bel" and then "ukr" are taken, and with no match
            // the result is 0.
            assertEquals(1, player.findAudioTracksLocale(new ArrayList<>(Arrays.asList("eng", "rus", "bel"))));
            assertEquals(1, player.findAudioTracksLocale(new ArrayList<>(Arrays.asList("eng", "bel"))));
            assertEquals(2, player.findAudioTracksLocale(new ArrayList<>(Arrays.asList("eng", "fra", "ukr"))));
            Locale.setDefault(Locale.GERMAN);
            assertEquals(0, player.findAudioTracksLocale(new ArrayList<>(Arrays.asList("eng", "rus"))));
        } finally {
            Locale.setDefault(saved);
            player.release();
        }
    }

    @Test
    public void checkUrlRefusesWithAToast() {
        String[][] cases = {
                {"", "Check URL Error: Url is empty!"},
                {"example.com/live", "Missing scheme (e.g., udp://, http://)"},
                {"htp://x", "Looks like a typo in scheme: htp://"},
                {"http://", "Missing host (e.g., example.com or 192.168.1.100)"},
                {"http://host:0/a", "Invalid port: 0"},
        };
        for (String[] c : cases) {
            // Each refused URL returns false and shows its reason as the latest toast.
            assertFalse(c[0], Controller.checkUrl(context, c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(Controller.checkUrl(context, "udp://@239.0.0.1:1234"));
    }

    @Test
    public void reloadEscapesQuotesAndBackslashes() {
        MainActivity._mime = "it's";
        Controller.reloadUrl(webView, Uri.parse("http://h/a'b\\c"), Controller.EVENT_RELOAD_URL);
        // Quotes and backslashes are escaped in both the URL and the mime type. For example, a'b\c
        // becomes a\'b\\c and it's becomes it\'s.
        assertEquals("javascript:(function() {stb.play('http://h/a\\'b\\\\c','it\\'s');})()", lastJs());
    }
}
