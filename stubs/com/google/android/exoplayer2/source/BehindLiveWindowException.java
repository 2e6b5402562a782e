// Stand-in for ExoPlayer 2's BehindLiveWindowException (not served by any registry here): a live source fell behind its window.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
