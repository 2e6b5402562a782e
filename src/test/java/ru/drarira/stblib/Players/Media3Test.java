/*
 * Runs the bridge against Media3 (player setting 6) on the local HLS server. It also checks the
 * player's HTTP settings: whether OkHttp is used and which DNS server resolves stream hosts, the
 * latter through a small DNS responder built on the org.xbill.DNS library. A further test covers
 * falling back to VLC when Media3 cannot play a source. The responder runs on its own thread and
 * is closed with try-with-resources, so its fixed port is free for the next test.
 */
package ru.drarira.stblib.Players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.PlayerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class Media3Test extends PlayerTestSupport {
    /**
     * A DNS server on 127.0.0.53, port 53 (CustomDnsResolver takes an address only), answering A queries for its
     * names. It records the names asked for.
     */
    static class Responder implements AutoCloseable {
        /**
         * A fixed address and port, because the resolver setting takes an address only.
         */
        static final String ADDRESS = "127.0.0.53";
        /**
         * Entries look like "A tv.example.test.", with the type and the fully qualified name.
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        private final DatagramSocket socket;
        private final Thread thread;

        Responder(Map<String, String> names) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(ADDRESS, 53));
            thread = new Thread(() -> {
                // 512 bytes is the classic size limit of a DNS message over UDP; the buffer is
                // reused for every packet.
                byte[] buffer = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        // Blocks until a query arrives or the socket is closed.
                        socket.receive(packet);
                        // The answer goes back to the address and port the query came from.
                        byte[] answer = answer(new Message(packet.getData()), names).toWire();
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // A daemon thread cannot keep the test JVM running if close() is never reached.
            thread.setDaemon(true);
            thread.start();
        }

        private Message answer(Message query, Map<String, String> names) throws IOException {
            Record question = query.getQuestion();
            // The response carries the query's ID, so the client can match it to its question.
            Message response = new Message(query.getHeader().getID());
            // QR marks the message as a response.
            response.getHeader().setFlag(Flags.QR);
            response.addRecord(question, Section.QUESTION);
            // Every question is recorded, including ones for unknown names.
            asked.add(Type.string(question.getType()) + " " + question.getName());
            // toString(true) drops the trailing dot, so "tv.example.test." matches the map key
            // "tv.example.test".
            String value = names.get(question.getName().toString(true));
            if (value == null) {
                // An unknown name gets NXDOMAIN.
                response.getHeader().setRcode(Rcode.NXDOMAIN);
            } else if (question.getType() == Type.A) {
                response.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(value)), Section.ANSWER);
            }
            return response;
        }

        @Override
        public void close() throws InterruptedException {
            // The port is let go only once the receiving thread has left receive().
            socket.close();
            // The wait is bounded at 2 s, so a stuck thread cannot hang the test.
            thread.join(2000);
        }
    }

    public Media3Test() {
        // Player setting 6, which these tests show builds a Media3 player.
        super(6);
    }

    @Test
    public void playsHlsThroughTheBridge() throws Exception {
        server.putHls("/vod/", "#EXT-X-ENDLIST");
        play(server.url("/vod/master.m3u8"), "video");

        assertTrue(a.player instanceof Media3);
        assertEquals(25000, a.stb.getDuration());
        assertEquals("en,de", a.stb.getAudioTracks());
        idleFor(2000);
        // Media3 starts on preparing, so 2000 ms of clock gives position 2000.
        assertEquals(2000, a.stb.getCurrentPosition());
        a.stb.pause();
        idleFor(2000);
        // Paused, the position stays at 2000.
        assertEquals(2000, a.stb.getCurrentPosition());
        a.stb.start();
        a.stb.seekTo(20000);
        a.stb.setSpeed(2);
        idleFor(1000);
        // From 20000 ms, 1000 ms at speed 2 gives 22000.
        assertEquals(22000, a.stb.getCurrentPosition());
        idleFor(3000);
        // 3000 ms at speed 2 would reach 28000, so the position stops at the 25000 end and
        // playback ends.
        assertEquals(25000, a.stb.getCurrentPosition());
        assertFalse(MainActivity._playing);

        // A live source has no duration, whatever its mime.
        server.putHls("/live/");
        play(server.url("/live/master.m3u8"), "video");
        // The /live/ playlists have no #EXT-X-ENDLIST, so the source is live even under the mime
        // "video".
        assertEquals(0, a.stb.getDuration());
    }

    @Test
    public void httpClientFollowsTheSettings() throws Exception {
        server.putHls("/live/");
        // A host name instead of the address, so resolution is involved.
        String url = server.url("/live/master.m3u8").replace("127.0.0.1", "localhost");
        // Without OkHttp the DNS server set (none answers on it here) is not used.
        MainActivity.mSettings.edit().putString("ENABLE_MEDIA3_OKHTTP", "Disable")
                .putString("MEDIA3_DNS_IP", Responder.ADDRESS).commit();
        // The play still prepares, so the system resolver handled localhost.
        play(url, "stream");
        // A DNS setting that is not an address keeps the system resolver.
        MainActivity.mSettings.edit().putString("ENABLE_MEDIA3_OKHTTP", "HTTP/1.1")
                .putString("MEDIA3_DNS_IP", "dns.example.test").commit();
        play(url, "stream");
        // Both plays reached the server, making 4 requests in all across the two of them.
        assertEquals(4, server.requested.size());
    }

    @Test
    public void resolvesTheStreamHostThroughTheDnsServerSet() throws Exception {
        server.putHls("/live/");
        // "Auto" enables OkHttp, and the DNS server set is the responder below.
        MainActivity.mSettings.edit().putString("ENABLE_MEDIA3_OKHTTP", "Auto")
                .putString("MEDIA3_DNS_IP", Responder.ADDRESS).commit();
        try (Responder dns = new Responder(
                Map.of("tv.example.test", "127.0.0.1"))) {
            // The host is a name that only the responder knows; it maps it to the server's
            // address.
            play(server.url("/live/master.m3u8").replace("127.0.0.1", "tv.example.test"), "stream");
            // The player's host lookup went to the responder.
            assertTrue(dns.asked.contains("A tv.example.test."));
        }
    }

    @Test
    public void formatsMedia3CannotPlayReloadOnVlc() throws Exception {
        // A master playlist whose only variant declares codecs "dvh1.05.06,ec-3" and points back
        // to this same playlist.
        String url = server.put("/dv/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=8000000,RESOLUTION=3840x2160,CODECS=\"dvh1.05.06,ec-3\"\nmaster.m3u8\n");
        a.stb.play(url, "stream");
        // Media3 rejects the source and asks the page to play it again.
        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        a.stb.play(url, "stream"); // as the page does when asked
        idleFor(0);
        // The page's replay is served by VLC.
        assertTrue(a.player instanceof VLCPlayer);
        // The switch holds for that one play.
        a.stb.play(url, "stream");
        idleFor(0);
        // The next play of the same address goes back to Media3.
        assertTrue(a.player instanceof Media3);

        // A container no extractor recognises: Media3 acts on player errors only with an error listener set.
        String garbage = server.put("/live.ts", "not a media container");
        a.stb.play(garbage, "stream");
        // The override is set to VLC; the 100 ms steps move the clock through the player's error
        // handling.
        assertTrue("switch to VLC", await(() -> MainActivity._temporary_player == IPlayer.PlayerType.VLC,
                Duration.ofMillis(100)));
    }

    @Test
    public void unreachableAddressEndsInErrorAndReconnectReload() throws Exception {
        // A port that nothing listens on.
        String url = "http://127.0.0.1:" + closedPort() + "/live.ts";
        a.stb.play(url, "stream");

        // The failed connection asks the page to play the address again.
        assertTrue(await(() -> reloaded(a, url), Duration.ofMillis(100)));
        assertFalse(MainActivity.playerPrepared);
        // A connection failure does not switch the next play to another player.
        assertNull(MainActivity._temporary_player);
    }
}
