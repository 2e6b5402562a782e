package ru.drarira.stblib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.drarira.stblib.Settings.SettingsActivity;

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
    private AlertDialog shown = null;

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

        // The settings screen's list and text rows keep their numbers as text.
        Set<String> textKeys = new HashSet<>();
        XmlResourceParser screen = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.settings_screen);
        for (int event; (event = screen.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (event == XmlPullParser.START_TAG && screen.getName().matches("(List|EditText)Preference"))
                textKeys.add(screen.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
        }
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.APP_PREFERENCES, 0).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("set."))
                continue;
            String key = name.substring(4);
            String value = System.getProperty(name);
            if (value.equals("true") || value.equals("false"))
                editor.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+") && !textKeys.contains(key))
                editor.putInt(key, Integer.parseInt(value));
            else
                editor.putString(key, value);
        }
        editor.commit();

        if (System.getProperty("boot") != null) {
            // The device has started: the app's boot receiver gets BOOT_COMPLETED.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("Boot: " + (started != null ? started.getComponent().getClassName() + " started" : "no activity started"));
        }

        // The device's media framework: a source that can be read plays, one that can't fails.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> failing.add(shadow));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Portal: " + shadowOf(activity.webView).getLastLoadedUrl());

        String settings = System.getProperty("settings");
        if (settings != null)
            activity = settings(activity, settings);

        String url = System.getProperty("url");
        if (url == null) {
            // Nothing to play: the app just runs (e.g. its debug log upload) for -Dseconds, if given.
            run(activity, Integer.getInteger("seconds", 0) * 1000L);
            return;
        }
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
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("  Dialog:" + texts(dialog.getWindow().getDecorView(), " | ")
                        + (dialog.getListView() != null ? " " + Arrays.toString(shadowOf(dialog).getItems()) : ""));
            }
            for (ShadowMediaPlayer shadow : new ArrayList<>(failing)) {
                if (shadow.getState() == ShadowMediaPlayer.State.PREPARING) {
                    failing.remove(shadow);
                    shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        }
    }

    /**
     * Opens the settings with the main screen's button and prints their rows; then, for each step:
     * KEY clicks that row, KEY=value also picks that entry of its list or types that text, yes / no
     * press the open dialog's buttons, back leaves the screen. Returns
     * the main screen, started again when the settings restart it.
     */
    private MainActivity settings(MainActivity main, String steps) throws Exception {
        main.findViewById(R.id.settingButton).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        run(main, 3000);
        System.out.println("Settings:" + texts(settings.findViewById(R.id.SettingsFrameLayout), "\n  "));
        Intent restart = null;
        for (String step : steps.split(";")) {
            String[] kv = step.trim().split("=", 2);
            System.out.println("> " + step.trim());
            if (kv[0].equals("back")) {
                settings.onBackPressed();
            } else if (kv[0].equals("yes") || kv[0].equals("no")) {
                press(shown, kv[0].equals("yes"));
            } else if (!kv[0].isEmpty()) {
                View row = settings.findViewById(R.id.SettingsFrameLayout).findViewWithTag(kv[0]);
                if (row == null) {
                    System.out.println("  no such row");
                    continue;
                }
                AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (kv.length == 2 && dialog != open && dialog != null) {
                    EditText edit = findEditText(dialog.getWindow().getDecorView());
                    if (edit != null) {
                        edit.setText(kv[1]);
                        press(dialog, true);
                    } else {
                        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(kv[1]));
                    }
                }
            }
            run(main, 1000);
            System.out.println(settings.isFinishing() ? "  Settings closed" : "Settings:" + texts(settings.findViewById(R.id.SettingsFrameLayout), "\n  "));
            for (Intent started; (started = shadowOf(settings).getNextStartedActivity()) != null; ) {
                System.out.println("  Started: " + started);
                if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName()))
                    restart = started;
            }
            if (settings.isFinishing())
                break;
        }
        System.out.println("Settings file: " + MainActivity.mSettings.getAll());
        for (ShortcutInfo shortcut : settings.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            MainActivity copy = Robolectric.buildActivity(MainActivity.class, shortcut.getIntent()).setup().get();
            System.out.println("Shortcut " + shortcut.getShortLabel() + " started the app on "
                    + shortcut.getIntent().getStringExtra("shortcutPrefsName") + ": " + MainActivity.mSettings.getAll().size()
                    + " settings, portal " + shadowOf(copy.webView).getLastLoadedUrl());
        }
        if (restart == null)
            return main;
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        System.out.println("Restarted, portal: " + shadowOf(main.webView).getLastLoadedUrl());
        return main;
    }

    /** Presses a dialog's yes or no: the app's own dialog buttons, else the platform's. */
    private static void press(AlertDialog dialog, boolean yes) {
        View button = dialog.findViewById(yes ? R.id.positive_button : R.id.negative_button);
        if (button == null)
            button = dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        button.performClick();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts shown in a view: a row a tagged view (a preference), greyed ones marked. */
    private static String texts(View view, String separator) {
        StringBuilder text = new StringBuilder();
        if (view.getTag() instanceof String)
            text.append(separator).append(view.isEnabled() ? "" : "(greyed) ").append('[').append(view.getTag()).append("] ");
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append(view instanceof Button ? " " : "; ");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(texts(((ViewGroup) view).getChildAt(i), separator));
        return text.toString();
    }

    private void report(MainActivity activity) {
        System.out.println("Player: " + (activity.player != null ? activity.player.getClass().getSimpleName() : "none (HTML5, refused or not started yet)")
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
            if (!body.contains("#EXT-X-ENDLIST")) {
                // Live: plays on with no end (its completion lies past any run) and, as on a
                // device, reports no duration.
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                live.duration = -1;
                return live;
            }
            double seconds = 0;
            Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(body);
            while (m.find())
                seconds += Double.parseDouble(m.group(1));
            return new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0);
        } catch (Exception e) {
            System.out.println("Source can't be opened: " + e);
            // Never prepares; run() reports the error while it is preparing.
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        }
    }
}
