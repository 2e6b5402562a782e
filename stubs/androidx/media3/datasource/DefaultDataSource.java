// Stand-in for Media3's DefaultDataSource (no registry serves Media3): local files itself, every other scheme through
// the base (HTTP) data source.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.IOException;

public final class DefaultDataSource implements DataSource {
    private final DataSource base;

    private DefaultDataSource(DataSource base) {
        this.base = base;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // Only file and schemeless URIs are read locally here; Media3 also serves asset, content,
        // data and raw-resource URIs itself.
        if (scheme == null || scheme.equals("file")) {
            try {
                return new FileInputStream(new File(uri.getPath()));
            } catch (FileNotFoundException e) {
                throw new DataSourceException(e.getMessage(), e, DataSourceException.CONNECTION_FAILED);
            }
        }
        return base.open(uri);
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory baseFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.baseFactory = baseDataSourceFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultDataSource(baseFactory.createDataSource());
        }
    }
}
