package ru.drarira.stblib;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start example: plays the set-top box's (the host's) part under Robolectric. It writes the
 * settings given as -Dset.KEY=value, starts MainActivity and prints the portal address loaded into
 * the WebView. Given -Durl (and -Dmime, default "stream") it plays that address through the `stb`
 * bridge as the portal page would, runs the main looper for -Dseconds (default 10), hands each
 * stb.play(...) that the app evaluated in the WebView back to the bridge (Robolectric's WebView
 * runs no script), then runs the bridge calls given in -Dthen ("pause;start;seekTo 5000;...") and
 * prints what the player reports. Robolectric's log goes to $LOGCAT_FILE (target/logcat.txt), which
 * stubs/bin/logcat reads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern PLAY = Pattern.compile("stb\\.play\\('((?:\\\\.|[^'\\\\])*)','((?:\\\\.|[^'\\\\])*)'\\)");
    private final List<ShadowMediaPlayer> failing = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String logcat = System.getenv().getOrDefault("LOGCAT_FILE", "target/logcat.txt");
        // Each line gets its time, as on a device, so that equal messages stay apart.
        ShadowLog.stream = new PrintStream(new FileOutputStream(logcat, true), true) {
            @Override
            public void println(String line) {
                super.println(new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.US).format(new Date()) + line);
            }
        };

        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("set."))
                continue;
            String key = name.substring(4);
            String value = System.getProperty(name);
            if (value.equals("true") || value.equals("false"))
                editor.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+"))
                editor.putInt(key, Integer.parseInt(value));
            else
                editor.putString(key, value);
        }
        editor.commit();

        // The device's media framework: a source that can be read plays, one that can't fails.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> failing.add(shadow));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Portal: " + shadowOf(activity.webView).getLastLoadedUrl());

        String url = System.getProperty("url");
        if (url == null)
            return;
        activity.stb.play(url, System.getProperty("mime", "stream"));
        run(activity, Integer.parseInt(System.getProperty("seconds", "10")) * 1000L);
        report(activity);

        for (String call : System.getProperty("then", "").split(";")) {
            if (call.trim().isEmpty())
                continue;
            System.out.println("> stb." + call.trim() + " -> " + invoke(activity.stb, call.trim()));
            run(activity, 1500);
            report(activity);
        }
    }

    private void run(MainActivity activity, long millis) throws InterruptedException {
        String handled = shadowOf(activity.webView).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Every reload builds a new script string, so a new one is told by identity.
            String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
            if (js != null && js != handled) {
                handled = js;
                Matcher m = PLAY.matcher(js);
                if (m.find()) {
                    String u = m.group(1).replaceAll("\\\\(.)", "$1");
                    String mime = m.group(2).replaceAll("\\\\(.)", "$1");
                    System.out.println("Reload: stb.play('" + u + "','" + mime + "')");
                    activity.stb.play(u, mime);
                }
            }
            for (ShadowMediaPlayer shadow : new ArrayList<>(failing)) {
                if (shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                    failing.remove(shadow);
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        }
    }

    private void report(MainActivity activity) {
        System.out.println("Player: " + (activity.player != null ? activity.player.getClass().getSimpleName() : "none (HTML5 or refused)")
                + ", prepared: " + MainActivity.playerPrepared
                + ", playing: " + (activity.player != null && activity.player.isPlaying())
                + ", position: " + activity.stb.getCurrentPosition()
                + ", duration: " + activity.stb.getDuration()
                + ", audio tracks: [" + activity.stb.getAudioTracks() + "]"
                + ", current audio track: " + activity.stb.getCurrentAudioTrack());
    }

    private static Object invoke(Object bridge, String call) throws Exception {
        String[] parts = call.split("\\s+", 2);
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(parts[0]) || method.getParameterCount() != (parts.length - 1))
                continue;
            if (parts.length == 1)
                return method.invoke(bridge);
            Class<?> type = method.getParameterTypes()[0];
            Object arg = type == int.class ? Integer.parseInt(parts[1])
                    : type == float.class ? Float.parseFloat(parts[1])
                    : type == boolean.class ? Boolean.parseBoolean(parts[1]) : parts[1];
            return method.invoke(bridge, arg);
        }
        return "no such call";
    }

    /** Reads the source as the device would: its duration from an HLS VOD playlist, else live. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The source is the address the bridge was just given.
        String address = String.valueOf(MainActivity.dataSourceUrl);
        try (InputStream in = new URL(address).openStream()) {
            String body = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
            // Created players whose source can be read don't fail.
            failing.clear();
            int duration = -1;
            if (body.contains("#EXT-X-ENDLIST")) {
                double seconds = 0;
                Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(body);
                while (m.find())
                    seconds += Double.parseDouble(m.group(1));
                duration = (int) (seconds * 1000);
            }
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        } catch (Exception e) {
            System.out.println("Source can't be opened: " + e);
            // Never prepares; run() reports the error while it is preparing.
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        }
    }
}
