// Stand-in for Media3's OkHttpDataSource (no registry serves Media3): HTTP(S) through the okhttp3 client it is given,
// so that client's protocols and DNS are used.
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds one GET request per open, adding the user agent only when one is set, and returns the
 * response body's stream unread.
 */
public final class OkHttpDataSource implements DataSource {
    private final Call.Factory callFactory;
    private final String userAgent;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        HttpUrl url = HttpUrl.parse(uri.toString());
        if (url == null) {
            throw new DataSourceException("Malformed URL", null, DataSourceException.CONNECTION_FAILED);
        }
        Request.Builder request = new Request.Builder().url(url);
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        Response response;
        try {
            response = callFactory.newCall(request.build()).execute();
        } catch (IOException e) {
            throw DataSourceException.forNetwork(e);
        }
        if (!response.isSuccessful()) {
            response.close();
            // A non-2xx status gives reason CONNECTION_FAILED here, where the library throws
            // InvalidResponseCodeException with ERROR_CODE_IO_BAD_HTTP_STATUS.
            throw new DataSourceException("Response code: " + response.code(), null,
                    DataSourceException.CONNECTION_FAILED);
        }
        return response.body().byteStream();
    }

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }
}
