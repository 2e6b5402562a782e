/*
 * Reads the AUTOSTART flag from the main settings file for any broadcast it gets, logs it, and
 * starts MainActivity only for BOOT_COMPLETED with that flag on.
 */
package ru.drarira.stblib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.drarira.stblib.Controller.Logs;

/** Starts the app when the device has started, if Autostart is on in its settings. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean autostart = context.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean("AUTOSTART", false);
        Logs.d(MainActivity.logAnother, "BootReceiver: onReceive()", "action=" + intent.getAction() + ", autostart=" + autostart);
        // Other actions are only logged; NEW_TASK is required because a receiver's context has no
        // activity task to start into.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && autostart)
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
