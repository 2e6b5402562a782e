package ru.drarira.stblib.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomDnsResolverTest {
    /**
     * A DNS server on 127.0.0.53, port 53 (CustomDnsResolver takes an address only), answering A queries for its
     * names; a name mapped to a name is a CNAME. It records the names asked for.
     */
    public static class Responder implements AutoCloseable {
        public static final String ADDRESS = "127.0.0.53";
        public final List<String> asked = new CopyOnWriteArrayList<>();
        private final DatagramSocket socket;
        private final Thread thread;

        public Responder(Map<String, String> names) throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(ADDRESS, 53));
            thread = new Thread(() -> {
                byte[] buffer = new byte[512];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        byte[] answer = answer(new Message(packet.getData()), names).toWire();
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private Message answer(Message query, Map<String, String> names) throws IOException {
            Record question = query.getQuestion();
            Message response = new Message(query.getHeader().getID());
            response.getHeader().setFlag(Flags.QR);
            response.addRecord(question, Section.QUESTION);
            Name name = question.getName();
            asked.add(Type.string(question.getType()) + " " + name);
            String value = names.get(name.toString(true));
            while (value != null && !value.matches("[0-9.]+")) {
                Name target = Name.fromString(value, Name.root);
                response.addRecord(new CNAMERecord(name, DClass.IN, 60, target), Section.ANSWER);
                name = target;
                value = names.get(value);
            }
            if (value == null) {
                response.getHeader().setRcode(Rcode.NXDOMAIN);
            } else if (question.getType() == Type.A) {
                response.addRecord(new ARecord(name, DClass.IN, 60, InetAddress.getByName(value)), Section.ANSWER);
            }
            return response;
        }

        @Override
        public void close() throws InterruptedException {
            // The port is let go only once the receiving thread has left receive().
            socket.close();
            thread.join(2000);
        }
    }

    private Responder responder;

    @Before
    public void setUp() throws IOException {
        responder = new Responder(Map.of("tv.example.test", "10.1.2.3", "alias.example.test", "tv.example.test"));
    }

    @After
    public void tearDown() throws InterruptedException {
        responder.close();
    }

    @Test
    public void resolvesThroughTheGivenServer() throws Exception {
        CustomDnsResolver dns = new CustomDnsResolver(Responder.ADDRESS);
        assertEquals(List.of(InetAddress.getByName("10.1.2.3")), dns.lookup("tv.example.test"));
        assertEquals(List.of("A tv.example.test.", "AAAA tv.example.test."), responder.asked);
        // A CNAME chain ends in the target's address.
        assertEquals(List.of(InetAddress.getByName("10.1.2.3")), dns.lookup("alias.example.test"));
        assertThrows(java.net.UnknownHostException.class, () -> dns.lookup("missing.example.test"));
        // An address literal is its own answer.
        responder.asked.clear();
        assertEquals(List.of(InetAddress.getByName("10.9.9.9")), dns.lookup("10.9.9.9"));
        assertEquals(List.of(), responder.asked);
    }

    @Test
    public void refusesAServerThatIsNotAnIpAddress() {
        for (String bad : new String[] {"dns.example.test", "", "256.1.1.1", "127.0.0.53:53"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new CustomDnsResolver(bad));
        }
        new CustomDnsResolver("::1");
    }
}
