// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (not served by any registry here): opens http(s) and file addresses.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory {
    private final String userAgent;

    /** listener: callers pass null. */
    public DefaultDataSourceFactory(Context context, String userAgent, Object listener) {
        this.userAgent = userAgent;
    }

    /** A refused connection or an HTTP error status throws. */
    public InputStream open(DataSpec dataSpec) throws IOException {
        String scheme = String.valueOf(dataSpec.uri.getScheme());
        if (scheme.equals("file")) {
            return new FileInputStream(dataSpec.uri.getPath());
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IOException("Unsupported scheme: " + dataSpec.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("Response code: " + code + " for " + dataSpec.uri);
        }
        return connection.getInputStream();
    }
}
