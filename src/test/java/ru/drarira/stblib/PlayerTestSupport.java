package ru.drarira.stblib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.drarira.stblib.Controller.Controller;

/**
 * What the players' tests share: a local HLS server, the activity set to play with one player type (an index into
 * R.array.player_names) and waiting on the main looper.
 */
public abstract class PlayerTestSupport {
    private final int playerType;
    protected Server server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity a;

    protected PlayerTestSupport(int playerType) {
        this.playerType = playerType;
    }

    @Before
    public void startActivity() throws Exception {
        server = new Server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        MainActivity.mSettings.edit().putInt("PLAYER_TYPE", playerType).putString("PLAYER_INIT_DELAY", "0").commit();
        MainActivity._paused = false;
        MainActivity.playerPrepared = false;
        MainActivity._temporary_player = null;
        Controller.playbackNeedPause = false;
        Controller.curVODPosition = 0;
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
        server.close();
    }

    protected void play(String url, String mime) throws InterruptedException {
        a.stb.play(url, mime);
        assertTrue(await(() -> MainActivity.playerPrepared));
    }

    protected static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Serves the files put in it on 127.0.0.1 and records the paths asked for. */
    public static class Server implements AutoCloseable {
        public final List<String> requested = new CopyOnWriteArrayList<>();
        private final Map<String, String> files = new ConcurrentHashMap<>();
        private final HttpServer http;

        public Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requested.add(path);
                String body = files.get(path);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /** Serves body at path; returns its address. */
        public String put(String path, String body) {
            files.put(path, body);
            return url(path);
        }

        /**
         * Puts dir + master.m3u8 with audio en and de and variants 1920, 1280 and 640 wide (in that order), each a
         * media playlist of 10 + 10 + 5 s with the given extra tags (e.g. "#EXT-X-ENDLIST" for VOD).
         */
        public void putHls(String dir, String... tags) {
            files.put(dir + "master.m3u8", "#EXTM3U\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio_en.m3u8\"\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"audio_de.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO=\"a\"\nv1080.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"a\"\nv720.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nv360.m3u8\n");
            String media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\ns1.ts\n#EXTINF:10.0,\ns2.ts\n"
                    + "#EXTINF:5.0,\ns3.ts\n" + String.join("\n", tags) + "\n";
            for (String name : new String[] {"v1080", "v720", "v360", "audio_en", "audio_de"}) {
                files.put(dir + name + ".m3u8", media);
            }
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper (advancing its clock by step each turn) until the condition holds, at most 10 s of real time. */
    public static boolean await(BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (step.isZero()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, Duration.ZERO);
    }

    /** Whether the page was asked to play url again (the players' reconnect reload). */
    public static boolean reloaded(MainActivity activity, String url) {
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        return js != null && js.contains("stb.play('" + url + "'");
    }
}
