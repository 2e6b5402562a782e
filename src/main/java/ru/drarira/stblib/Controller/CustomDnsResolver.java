package ru.drarira.stblib.Controller;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * An okhttp3 Dns that asks one DNS server (port 53) for the A and AAAA records of a host name, instead of the
 * system resolver. OkHttp asks it only for host names: it connects to an address literal directly.
 */
public class CustomDnsResolver implements Dns {
    private final SimpleResolver resolver;

    /** @throws IllegalArgumentException when dnsIp is not an IPv4 or IPv6 address (no name is looked up). */
    public CustomDnsResolver(String dnsIp) {
        InetAddress server;
        try {
            server = Address.getByAddress(dnsIp == null ? "" : dnsIp.trim());
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + dnsIp);
        }
        resolver = new SimpleResolver(server);
        resolver.setTimeout(Duration.ofSeconds(5));
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        Name name;
        try {
            name = Name.fromString(hostname, Name.root);
        } catch (TextParseException e) {
            throw new UnknownHostException(hostname + ": " + e.getMessage());
        }
        List<InetAddress> addresses = new ArrayList<>();
        String failure = "no address";
        for (int type : new int[] {Type.A, Type.AAAA}) {
            try {
                Message response = resolver.send(Message.newQuery(Record.newRecord(name, type, DClass.IN)));
                if (response.getRcode() != Rcode.NOERROR) {
                    failure = Rcode.string(response.getRcode());
                }
                // The answer may hold a CNAME chain; its address records belong to the name asked for.
                for (Record record : response.getSection(Section.ANSWER)) {
                    if (record instanceof ARecord) {
                        addresses.add(((ARecord) record).getAddress());
                    } else if (record instanceof AAAARecord) {
                        addresses.add(((AAAARecord) record).getAddress());
                    }
                }
            } catch (IOException e) {
                failure = e.toString();
            }
        }
        if (addresses.isEmpty()) {
            throw new UnknownHostException(hostname + ": " + failure + " from " + resolver.getAddress());
        }
        return addresses;
    }
}
