// Stand-in for Media3's DataSourceException (no registry serves Media3): a load failure with its PlaybackException
// error code.
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
    public static final int CONNECTION_FAILED = 2001;
    public static final int CONNECTION_TIMEOUT = 2002;
    public static final int BAD_HTTP_STATUS = 2004;
    public static final int FILE_NOT_FOUND = 2005;
    public static final int FAILED_RUNTIME_CHECK = 1004;
    public static final int MANIFEST_MALFORMED = 3002;

    public final int reason;

    public DataSourceException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    /** Network failures as the library classes them: timeouts apart from other connection failures. */
    public static DataSourceException forNetwork(IOException e) {
        return new DataSourceException(e.toString(), e,
                e instanceof java.net.SocketTimeoutException ? CONNECTION_TIMEOUT : CONNECTION_FAILED);
    }
}
