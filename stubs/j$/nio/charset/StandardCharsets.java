// Stand-in for the desugaring runtime's j$.nio.charset.StandardCharsets (not served by any registry): hands on to java.nio.charset.
package j$.nio.charset;

import java.nio.charset.Charset;

public final class StandardCharsets {
    private StandardCharsets() {
    }

    public static final Charset UTF_8 = java.nio.charset.StandardCharsets.UTF_8;
}
