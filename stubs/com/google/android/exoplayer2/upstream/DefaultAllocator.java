// Stand-in for ExoPlayer 2's DefaultAllocator (not served by any registry here): no media is buffered here.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
