// Stand-in for Media3's DefaultHttpDataSource (no registry serves Media3): HTTP(S) through HttpURLConnection, which
// follows redirects within a protocol; cross-protocol ones are followed when allowed.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each open makes a new connection with the factory's timeouts and user agent and returns the body
 * stream. It takes at most 20 redirect hops before failing with the same error as a non-HTTP
 * address.
 */
public final class DefaultHttpDataSource implements DataSource {
    private final Factory factory;

    private DefaultHttpDataSource(Factory factory) {
        this.factory = factory;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; url.getProtocol().matches("https?") && redirects < 20; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(factory.connectTimeoutMs);
            connection.setReadTimeout(factory.readTimeoutMs);
            connection.setRequestProperty("User-Agent", factory.userAgent);
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw DataSourceException.forNetwork(e);
            }
            String location = connection.getHeaderField("Location");
            if (code / 100 == 3 && location != null && factory.allowCrossProtocolRedirects) {
                url = new URL(url, location);
            } else if (code / 100 == 2) {
                return connection.getInputStream();
            } else {
                connection.disconnect();
                // A non-2xx status fails here with reason CONNECTION_FAILED. The library instead
                // throws InvalidResponseCodeException, with ERROR_CODE_IO_BAD_HTTP_STATUS.
                throw new DataSourceException("Response code: " + code, null, DataSourceException.CONNECTION_FAILED);
            }
        }
        throw new DataSourceException("Malformed URL", null, DataSourceException.CONNECTION_FAILED);
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
