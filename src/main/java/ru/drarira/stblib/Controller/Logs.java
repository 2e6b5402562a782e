package ru.drarira.stblib.Controller;

import android.util.Log;

// Debug log switch: each area of the app has its own flag in MainActivity.
public class Logs {
    public static void d(boolean enabled, String tag, String message) {
        if (enabled)
            Log.d(tag, message);
    }
}
