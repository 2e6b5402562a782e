// Stand-in for the desugaring runtime's j$.util.Objects (not served by any registry): hands on to java.util.Objects.
package j$.util;

public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        return java.util.Objects.requireNonNull(obj);
    }
}
