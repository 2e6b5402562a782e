/*
 * A JUnit rule that starts a VendorServer for each test with a fresh log folder and points the
 * JVM's http.proxyHost and http.proxyPort at it. After the test it stops the server, puts back the
 * proxy properties as they were, and deletes the logs.
 */
package ru.drarira.stblib;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import vendorserver.VendorServer;

/** Runs the stand-in vendor server for a test; the app's fixed host names reach it through the JVM's proxy settings. */
public class VendorServerRule extends ExternalResource {
    private final TemporaryFolder logs = new TemporaryFolder();
    public VendorServer server;
    private String proxyHost, proxyPort;

    @Override
    protected void before() throws Throwable {
        logs.create();
        // The server is made with port 0; the port it reports is the one the proxy uses.
        server = new VendorServer(0, new File("stubs/vendorserver"), logs.newFolder());
        // setProperty returns the previous value, or null if there was none; after() needs it.
        proxyHost = System.setProperty("http.proxyHost", "127.0.0.1");
        proxyPort = System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        server.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        logs.delete();
    }

    private static void restore(String key, String value) {
        // A property that had no value is cleared, since setProperty does not accept a null value.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }
}
