// Stand-in for androidx.media3.common.util.UnstableApi (not served by any registry here): the marker annotation alone.
package androidx.media3.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UnstableApi {
}
