// Stand-in for Media3's DataSourceException (no registry serves Media3): a load failure with its PlaybackException
// error code.
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
    // Media3.java singles out only PlaybackException's codes; every other load failure carries this one.
    public static final int CONNECTION_FAILED = 2001;

    public final int reason;

    public DataSourceException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    public static DataSourceException forNetwork(IOException e) {
        return new DataSourceException(e.toString(), e, CONNECTION_FAILED);
    }
}
