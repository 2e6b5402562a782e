// Stand-in for the vendor's config server (multiportal list, main and reserve address) and its log server (debug log uploads).
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1; the app's fixed host names reach it through http.proxyHost/http.proxyPort,
 * so a request line may hold the absolute URL: only its path and query count here.
 * GET ?target=NAME answers NAME.json from the JSON folder (404 when there is none), whatever the path.
 * POST ?log_id=ID appends the body to ID.log in the log folder and answers "1".
 * Requests whose path is one of the "failing" paths answer the fail code (503 unless told) instead.
 * Start: java [-Dvendorserver.dir=stubs/vendorserver] [-Dvendorserver.fail=/android/,/android/reserve/]
 *        [-Dvendorserver.failCode=503] stubs/vendorserver/VendorServer.java [port=8099] [logDir=target/vendor-logs]
 */
public class VendorServer {
    private static final Pattern TARGET = Pattern.compile("[?&]target=([A-Za-z0-9_-]+)");
    private static final Pattern LOG_ID = Pattern.compile("[?&]log_id=([^&]*)");

    private final HttpServer server;
    private final File dir;
    private final File logDir;
    private volatile List<String> failPaths = List.of();
    private volatile int failCode = 503;

    public VendorServer(int port, File dir, File logDir) throws IOException {
        this.dir = dir;
        this.logDir = logDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Requests to these paths (e.g. "/android/" or "/android/reserve/") answer code; none given: none fail. */
    public void fail(int code, String... paths) {
        failCode = code;
        failPaths = Arrays.asList(paths);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File logFile(String logId) {
        return new File(logDir, logId.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = "?" + ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
            if (failPaths.contains(path)) {
                answer(ex, failCode, "text/plain", "failing on purpose");
                return;
            }
            if (ex.getRequestMethod().equals("GET")) {
                Matcher m = TARGET.matcher(query);
                File file = m.find() ? new File(dir, m.group(1) + ".json") : null;
                if (file == null || !file.isFile()) {
                    answer(ex, 404, "text/plain", "unknown target");
                } else {
                    answer(ex, 200, "application/json", Files.readString(file.toPath()));
                }
            } else if (ex.getRequestMethod().equals("POST")) {
                Matcher m = LOG_ID.matcher(query);
                if (!m.find() || m.group(1).isEmpty()) {
                    answer(ex, 404, "text/plain", "no log_id");
                    return;
                }
                logDir.mkdirs();
                try (OutputStream out = new FileOutputStream(logFile(m.group(1)), true)) {
                    out.write(body);
                    if (body.length > 0 && body[body.length - 1] != '\n') {
                        out.write('\n');
                    }
                }
                answer(ex, 200, "text/plain", "1");
            } else {
                answer(ex, 405, "text/plain", "method not allowed");
            }
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File logDir = new File(args.length > 1 ? args[1] : System.getProperty("vendorserver.logs", "target/vendor-logs"));
        VendorServer s = new VendorServer(port, new File(System.getProperty("vendorserver.dir", "stubs/vendorserver")), logDir);
        String fail = System.getProperty("vendorserver.fail", "");
        s.fail(Integer.getInteger("vendorserver.failCode", 503), fail.isEmpty() ? new String[0] : fail.split(","));
        System.out.println("VendorServer on 127.0.0.1:" + s.getPort() + ", logs in " + logDir.getAbsolutePath());
    }
}
