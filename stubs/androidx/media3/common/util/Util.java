// Stand-in for Media3's Util (no registry serves Media3): content type and user agent.
package androidx.media3.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.media3.common.C;

public final class Util {
    private Util() {
    }

    /** C.CONTENT_TYPE_HLS for a path ending in .m3u8; otherwise 4, the library's "other" type. */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path != null && path.toLowerCase().endsWith(".m3u8") ? C.CONTENT_TYPE_HLS : 4;
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") AndroidXMedia3";
    }
}
