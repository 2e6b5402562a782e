// Stand-in for Media3's DataSource (no registry serves Media3): opens a URI as a stream.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    /** Opens the resource; failures are DataSourceExceptions carrying a PlaybackException error code. */
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
