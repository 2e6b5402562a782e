/*
 * Loads the portal address from the chosen settings file into a WebView and exposes an Stb object
 * to its script as `stb`. A page's play call runs on the main thread: it records the source in
 * static fields, releases any old player, then after PLAYER_INIT_DELAY builds the IPlayer picked
 * by a one-shot override or the PLAYER_TYPE setting, wires its listeners and prepares it
 * asynchronously. Much of the playback state lives in public static fields shared with other
 * classes; the players read the source fields. DownloadFileFromURL fetches configuration in the
 * background and writes a JSON answer into the current settings.
 */
package ru.drarira.stblib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.Players.ExoPlayer;
import ru.drarira.stblib.Players.IPlayer;
import ru.drarira.stblib.Players.IPlayer.PlayerType;
import ru.drarira.stblib.Players.Media3;
import ru.drarira.stblib.Players.NativePlayer;
import ru.drarira.stblib.Players.NativePlayerExt;
import ru.drarira.stblib.Players.VLCPlayer;
import ru.drarira.stblib.Settings.SettingsActivity;

/**
 * Shows the operator's portal in a WebView and plays what the page asks for through the `stb`
 * JavaScript bridge, on one IPlayer drawn on the SurfaceView behind the page.
 */
public class MainActivity extends Activity {
    /**
     * Name of the default settings file; BootReceiver reads it too, and a shortcut's extra
     * replaces it in onCreate.
     */
    public static final String APP_PREFERENCES = "SETTINGS";
    /**
     * Static, so it points at whichever settings file the latest onCreate opened, and every later
     * reader follows that choice.
     */
    public static SharedPreferences mSettings;

    /**
     * Flags passed to Logs.d; setting one to false silences that area's debug lines.
     */
    public static boolean logMain = true;
    public static boolean logPlayer = true;
    public static boolean logSettings = true;
    public static boolean logAnother = true;

    // What the page asked to play; the players read them.
    public static String _mime = "";
    /**
     * Set by play before the address check, so it holds the last requested address even when that
     * play is refused.
     */
    public static Uri dataSourceUrl = null;

    public static boolean _playing = false;
    public static boolean _paused = false;
    /**
     * True between onPause and onResume.
     */
    public static boolean on_pause = false;
    /**
     * Set true in startPlayer's prepared listener.
     */
    public static boolean playerPrepared = false;
    /**
     * Read from ENABLE_PLAYER_RESTORE_PAUSE in onCreate, default true.
     */
    public static boolean _enable_player_restore_pause = true;

    public static String _portal_url = "";
    public static String url_update_config = "";
    public static String parameters = "";
    /**
     * Set when a DownloadFileFromURL reaches onPostExecute, whether the download worked or not.
     */
    public static boolean onPostExecuteEnd = false;

    // A player for the next play only, set by a player that can't handle the stream.
    public static PlayerType _temporary_player = null;

    public enum SceneW {
        Web,
        Settings
    }

    /**
     * Reset to Web in every onCreate.
     */
    public static SceneW _scene = SceneW.Web;

    public WebView webView;
    public SurfaceView surfaceView;
    /**
     * Null before the first delayed start, after a release, and when the chosen type is HTML5.
     */
    public IPlayer player = null;
    /**
     * One bridge per activity, registered with the WebView under the name stb.
     */
    public final Stb stb = new Stb();
    // The player waits PLAYER_INIT_DELAY after the page's play.
    private final Handler delayedPlay = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shortcut starts the app on its own copy of the settings.
        String prefsName = getIntent().getStringExtra("shortcutPrefsName");
        // Both the default file and a shortcut's copy are opened in private mode.
        mSettings = getSharedPreferences(prefsName != null ? prefsName : APP_PREFERENCES, MODE_PRIVATE);
        // A missing URL_PORTAL falls back to the app's default portal string resource.
        _portal_url = mSettings.getString("URL_PORTAL", getString(R.string.default_portal_url));
        url_update_config = getString(R.string.url_update_config);
        _enable_player_restore_pause = mSettings.getBoolean("ENABLE_PLAYER_RESTORE_PAUSE", true);
        Logs.d(logMain, "MainActivity: onCreate()", "settings=" + (prefsName != null ? prefsName : APP_PREFERENCES) + ", portal=" + _portal_url);

        Controller.isDeviceLowEnd(this);
        // Also called in play before each new player is built.
        Controller.release();
        _scene = SceneW.Web;

        setContentView(R.layout.activity_main);
        surfaceView = findViewById(R.id.surfaceView);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl, so the first page the WebView loads already sees the stb
        // object.
        webView.addJavascriptInterface(stb, "stb");
        webView.loadUrl(_portal_url);

        // Settings keep the shortcut's extra, so that their restart runs on the same copy.
        findViewById(R.id.settingButton).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class).putExtras(getIntent())));

        // With ENABLE_DEBUG on, AppLogReader gets this context, then its timer is created, then
        // started.
        if (mSettings.getBoolean("ENABLE_DEBUG", false)) {
            AppLogReader.setContext(this);
            AppLogReader.createTimer();
            AppLogReader.startTimer();
        }
    }

    @Override
    protected void onPause() {
        // Set before the superclass call here and cleared after it in onResume, so it covers the
        // whole paused span.
        on_pause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        on_pause = false;
    }

    @Override
    protected void onDestroy() {
        // Releasing here also drops a queued delayed start, so no player is created for a
        // destroyed activity.
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        // The queued startPlayer is dropped first, so a pending play cannot create a player after
        // this release.
        delayedPlay.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void play(String url, String mime) {
        Logs.d(logPlayer, "MainActivity: play()", "url=" + url + ", mime=" + mime);
        // String.valueOf turns a null from the page into the text "null" rather than failing in
        // Uri.parse.
        _mime = String.valueOf(mime);
        dataSourceUrl = Uri.parse(String.valueOf(url));
        // A refused address still updates _mime and dataSourceUrl but leaves the current player
        // and any pending start untouched.
        if (!Controller.checkUrl(this, url))
            return;
        // Any earlier player and queued start are dropped, so two quick plays leave only the later
        // one pending.
        releasePlayer();
        Controller.release();

        int delay;
        try {
            // PLAYER_INIT_DELAY is stored as text; a value such as "abc" falls back to 500 ms.
            delay = Integer.parseInt(mSettings.getString("PLAYER_INIT_DELAY", "500"));
        } catch (NumberFormatException e) {
            delay = 500;
        }
        // Captured now, so a later refused play that changes dataSourceUrl cannot redirect this
        // pending start.
        Uri source = dataSourceUrl;
        delayedPlay.postDelayed(() -> startPlayer(source), delay);
    }

    private void startPlayer(Uri source) {
        // A one-shot override wins and is cleared at once, so only this start uses it.
        PlayerType type = _temporary_player;
        _temporary_player = null;
        if (type == null) {
            String[] names = getResources().getStringArray(R.array.player_names);
            // PLAYER_TYPE is an index into PlayerType; its default is the position of the
            // player_type string in player_names, so both lists must keep the same order (the
            // third name means index 2).
            type = PlayerType.values()[mSettings.getInt("PLAYER_TYPE", Arrays.asList(names).indexOf(getString(R.string.player_type)))];
        }
        Logs.d(logPlayer, "MainActivity: play()", "player=" + type);
        player = createPlayer(type);
        // HTML5 yields no player; nothing below runs and the page plays by itself.
        if (player == null)
            return;

        player.setWebView(webView);
        player.setDisplay(surfaceView.getHolder());
        // Besides starting playback, the listener records readiness in playerPrepared and the
        // moment in Controller.plPreparedTime.
        player.setOnPreparedListener(mp -> {
            playerPrepared = true;
            Controller.plPreparedTime = System.currentTimeMillis();
            // A player that restored a pause stays paused.
            if (!Controller.playbackNeedPause)
                mp.start();
        });
        // The players reconnect by themselves; the listeners only report.
        player.setOnErrorListener((mp, what, extra) -> {
            Logs.d(logPlayer, "MainActivity: onError()", "what=" + what + ", extra=" + extra);
            // Returning true reports the error as handled; in the MediaPlayer convention this also
            // keeps the completion listener from firing.
            return true;
        });
        player.setOnCompletionListener(mp -> Logs.d(logPlayer, "MainActivity: onCompleted()", "url=" + dataSourceUrl));
        player.setOnSeekCompleteListener(mp -> Logs.d(logPlayer, "MainActivity: onSeekCompleted()", "position=" + mp.getCurrentPosition()));
        try {
            // A failed setDataSource is only logged; prepareAsync is still called.
            player.setDataSource(this, source);
        } catch (IOException e) {
            Logs.d(logPlayer, "MainActivity: play()", "Error: " + e.getMessage());
        }
        player.prepareAsync();
    }

    private IPlayer createPlayer(PlayerType type) {
        // IJK gets the SurfaceView's id, VLC the view itself, Exo and Media3 this context; the
        // listed types each map to their own IPlayer class.
        switch (type) {
            case Native:
                return new NativePlayer();
            case EXT:
                return new NativePlayerExt();
            case IJK:
                return new IJKPlayer(R.id.surfaceView);
            case Exo:
                return new ExoPlayer(this);
            case VLC:
                return new VLCPlayer(surfaceView, this);
            case Media3:
                return new Media3(this);
            default:
                // HTML5: the page plays by itself.
                return null;
        }
    }

    /**
     * The page's `stb` object. The page calls it on its own thread; every call runs on the main
     * thread, where the players live.
     */
    public class Stb {
        /**
         * Runs the job on the main thread and waits for its result: directly when already there,
         * since posting and then blocking would deadlock, otherwise through runOnUiThread and a
         * blocking get. A job that throws is logged and yields null.
         */
        private <T> T onUi(Callable<T> job) {
            FutureTask<T> task = new FutureTask<>(job);
            if (Looper.myLooper() == Looper.getMainLooper())
                task.run();
            else
                runOnUiThread(task);
            try {
                return task.get();
            } catch (Exception e) {
                Logs.d(logPlayer, "MainActivity: stb", "Error: " + e);
                return null;
            }
        }

        /**
         * Calls made while there is no player are dropped silently, so the page may call pause or
         * seekTo before any play.
         */
        private void withPlayer(PlayerJob job) {
            onUi(() -> {
                if (player != null)
                    job.run(player);
                return null;
            });
        }

        /**
         * Turns the null that onUi returns after a failure into 0, since the bridge's int getters
         * cannot return null.
         */
        private int intOf(Integer value) {
            return value != null ? value : 0;
        }

        @JavascriptInterface
        public void play(String url, String mime) {
            // Runs on the main thread because it releases and replaces player, which the other
            // bridge calls also touch only there.
            onUi(() -> {
                MainActivity.this.play(url, mime);
                return null;
            });
        }

        @JavascriptInterface
        public void pause() {
            withPlayer(IPlayer::pause);
        }

        @JavascriptInterface
        public void start() {
            withPlayer(IPlayer::start);
        }

        @JavascriptInterface
        public void stop() {
            withPlayer(IPlayer::stop);
        }

        @JavascriptInterface
        public void seekTo(int mlsec) {
            withPlayer(p -> p.seekTo(mlsec));
        }

        @JavascriptInterface
        public int getCurrentPosition() {
            // Gives 0 both when there is no player and when the call failed.
            return intOf(onUi(() -> player != null ? player.getCurrentPosition() : 0));
        }

        @JavascriptInterface
        public int getDuration() {
            return intOf(onUi(() -> player != null ? player.getDuration() : 0));
        }

        @JavascriptInterface
        public void setVolume(float percent) {
            withPlayer(p -> p.setVolume(percent));
        }

        @JavascriptInterface
        public void setMute(boolean mute) {
            withPlayer(p -> p.setMute(mute));
        }

        @JavascriptInterface
        public void setSpeed(float speed) {
            withPlayer(p -> p.setSpeed(speed));
        }

        @JavascriptInterface
        public String getAudioTracks() {
            // Languages are joined with commas, so [eng, rus] gives "eng,rus"; with no player it
            // is empty, and after a failed call it is null, unlike the int getters.
            return onUi(() -> player != null ? String.join(",", player.getAudioTracksLanguages()) : "");
        }

        @JavascriptInterface
        public int getCurrentAudioTrack() {
            return intOf(onUi(() -> player != null ? player.getCurrentAudioTrack() : 0));
        }

        @JavascriptInterface
        public void selectAudioTrack(int index) {
            withPlayer(p -> p.selectAudioTrack(index));
        }

        @JavascriptInterface
        public void setSubtitles(int index) {
            // Unlike the other player calls, subtitles also get the activity.
            withPlayer(p -> p.setSubtitles(MainActivity.this, index));
        }
    }

    /**
     * Lets withPlayer take method references such as IPlayer::pause.
     */
    private interface PlayerJob {
        void run(IPlayer player);
    }

    /**
     * Downloads args[1] in the background. For target args[2] "multi" the answer is a JSON object
     * of settings, each written under its own name. A failed download is tried once more on the
     * reserve config address. onPostExecuteEnd is set when done, whatever the outcome.
     */
    public static class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Kept from doInBackground for onPostExecute; the task needs at least three arguments.
         */
        private String target = "";

        @Override
        protected String doInBackground(String... args) {
            target = args[2];
            String url = args[1];
            try {
                return download(url);
            } catch (IOException e) {
                Logs.d(logMain, "MainActivity: DownloadFileFromURL", "Error: " + e.getMessage() + ", url=" + url);
                // The answer is either a text starting with "Error: ", which ends the task, or a
                // reserve base address.
                String reserve = Controller.checkReserveConfig(url, url_update_config, String.valueOf(e.getMessage()));
                if (reserve.startsWith("Error: "))
                    return reserve;
                // The reserve address keeps the request's query.
                int query = url.indexOf('?');
                // The query is carried over: a request ending in "?id=7" is retried as the reserve
                // address followed by "?id=7", and with no "?" nothing is added.
                String reserveUrl = reserve + (query >= 0 ? url.substring(query) : "");
                try {
                    return download(reserveUrl);
                } catch (IOException ex) {
                    Logs.d(logMain, "MainActivity: DownloadFileFromURL", "Error: " + ex.getMessage() + ", url=" + reserveUrl);
                    // Failures come back as text starting with "Error: " rather than as
                    // exceptions; onPostExecute checks for that prefix.
                    return "Error: " + ex.getMessage();
                }
            }
        }

        private static String download(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connect and read each give up after 10 s, so a dead server ends in an IOException
            // and the reserve attempt.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                // Any code other than 200, a 404 for example, counts as a failure.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code);
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // Lines are rejoined with '\n', so CRLF endings become LF and a non-empty body
                    // ends in a newline.
                    while ((line = reader.readLine()) != null)
                        body.append(line).append('\n');
                }
                return body.toString();
            } finally {
                // Runs on every path, including the throw for a non-200 answer.
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Logs.d(logMain, "MainActivity: DownloadFileFromURL", "target=" + target + ", result=" + result);
            // Only target "multi" writes settings; other targets and error texts are just logged.
            if (result != null && !result.startsWith("Error: ") && target.equals("multi")) {
                try {
                    // A body that is not a JSON object fails here, before any key is written.
                    JSONObject json = new JSONObject(result);
                    SharedPreferences.Editor editor = mSettings.edit();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = json.get(key);
                        // JSON numbers are stored as ints, so 2.7 becomes 2 and a long is
                        // narrowed; booleans and everything else become strings, e.g. true as
                        // "true".
                        if (value instanceof Number)
                            editor.putInt(key, ((Number) value).intValue());
                        else
                            editor.putString(key, String.valueOf(value));
                    }
                    editor.apply();
                } catch (Exception e) {
                    Logs.d(logMain, "MainActivity: DownloadFileFromURL", "Error: " + e.getMessage());
                }
            }
            // Set on success and failure alike, so a caller polling it learns the task has ended.
            onPostExecuteEnd = true;
        }
    }
}
