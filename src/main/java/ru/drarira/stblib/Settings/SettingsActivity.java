/*
 * Hosts the settings screen and decides, when the user leaves, whether the changes made there
 * stand. A fresh launch empties the oldSettings backup file and places a SettingsFragment that is
 * given the index of the build's player type. An activity recreated from saved state keeps both
 * the file and the restored fragment. onBackPressed closes at once when there are no backups.
 * Otherwise a dialog offers saveAndRestart, which relaunches MainActivity in a cleared task, or
 * restoreAndClose, which writes the backups into MainActivity.mSettings. MainActivity._scene reads
 * Settings while this screen is up and returns to Web only when it finishes.
 */
package ru.drarira.stblib.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.MediaPlayerUtils;
import ru.drarira.stblib.R;

/**
 * Hosts SettingsFragment. oldSettings holds the first value of every key changed while the
 * screen is open; leaving with changes asks whether to keep them or to write those values back.
 */
public class SettingsActivity extends Activity {
    /**
     * Name of the preferences file that holds the backups.
     */
    public static final String OLD_SETTINGS = "oldSettings";
    /**
     * Static, and reassigned by every onCreate.
     */
    public static SharedPreferences oldSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are built
        // with the default theme.
        setTheme(R.style.SettingsTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        MainActivity._scene = MainActivity.SceneW.Settings;
        oldSettings = getSharedPreferences(OLD_SETTINGS, MODE_PRIVATE);
        // The bundle is null only on a first creation. On recreation the fragment manager restores
        // the fragment, and the backups must survive, so the file is neither cleared nor is a
        // second fragment added.
        if (savedInstanceState == null) {
            // A new visit starts with no backups. The fragment is told the build's player type.
            oldSettings.edit().clear().commit();
            Bundle args = new Bundle();
            // indexOf gives -1 when the build's player_type string is absent from player_names.
            // For example, with names {"A","B"} and the string "B" the argument is 1.
            args.putInt("player_type", Arrays.asList(getResources().getStringArray(R.array.player_names)).indexOf(getString(R.string.player_type)));
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.SettingsFrameLayout, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only in onCreate, so coming back to this screen restores the
        // Settings scene.
        MainActivity._scene = MainActivity.SceneW.Settings;
    }

    @Override
    protected void onPause() {
        // isFinishing separates leaving for good from a mere pause. A pause without finishing
        // keeps the Settings scene.
        if (isFinishing())
            MainActivity._scene = MainActivity.SceneW.Web;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // No backups means no key was changed during this visit, so no question is asked.
        if (oldSettings.getAll().isEmpty()) {
            Logs.d(MainActivity.logSettings, "SettingsActivity: onBackPressed", "nothing changed");
            finish();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout = LayoutInflater.from(this).inflate(R.layout.custom_alert_dialog, null);
        builder.setView(customLayout);
        // Back and outside touches can't dismiss the dialog, so one of the two answers is always
        // taken.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        TextView mTitle = customLayout.findViewById(R.id.dialog_title);
        TextView mMessage = customLayout.findViewById(R.id.dialog_message);
        Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
        Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

        ((ViewGroup) mMessage.getParent()).removeView(mMessage);
        mTitle.setText(R.string.alert_dialog_apply_settings_title);
        mPositiveButton.setText(R.string.alert_dialog_yes);
        mNegativeButton.setText(R.string.alert_dialog_no);
        // Yes gets the focus, so confirming without moving the focus keeps the changes.
        mPositiveButton.requestFocus();
        mPositiveButton.setOnClickListener(v -> {
            dialog.cancel();
            saveAndRestart();
        });
        mNegativeButton.setOnClickListener(v -> {
            dialog.cancel();
            restoreAndClose();
        });
        dialog.show();
    }

    // The values are already stored: MainActivity is started anew on them, in a new task.
    private void saveAndRestart() {
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        // CLEAR_TASK together with NEW_TASK drops the activities of the current task, so
        // MainActivity starts over on the saved values.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A shortcut preferences name that came with the intent which opened settings is handed on
        // to the new MainActivity.
        String shortcutPrefsName = getIntent().getStringExtra("shortcutPrefsName");
        if (shortcutPrefsName != null)
            intent.putExtra("shortcutPrefsName", shortcutPrefsName);
        startActivity(intent);
        MediaPlayerUtils.finishAffinity(this);
    }

    // Writes every backed-up value back. "Unknown" marks a key that did not exist before. The
    // fragment goes first, so that its listener of the file does not answer the writes.
    private void restoreAndClose() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.SettingsFrameLayout);
        if (fragment != null) {
            // executePendingTransactions makes the removal take effect now rather than later,
            // before any restored value is written.
            getFragmentManager().beginTransaction().remove(fragment).commit();
            getFragmentManager().executePendingTransactions();
        }
        SharedPreferences.Editor editor = MainActivity.mSettings.edit();
        for (Map.Entry<String, ?> entry : oldSettings.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // The "Unknown" check comes before the type checks, so a String backup of that value
            // removes the key. Backups of other types, such as Long or Float, are skipped.
            if ("Unknown".equals(value))
                editor.remove(key);
            else if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
        }
        // The list keys follow their indexes, as SettingsFragment derives them.
        if (oldSettings.contains("PLAYER_TYPE"))
            editor.putString("PLAYER_TYPE_LIST", listName(R.array.player_names, oldSettings.getInt("PLAYER_TYPE", 0)));
        // listName gives null for an index out of range, and putString with null removes the key.
        // For example, a backed-up PLAYER_TYPE of 1 restores PLAYER_TYPE_LIST to player_names[1].
        if (oldSettings.contains("DEVICE_TYPE"))
            editor.putString("DEVICE_TYPE_LIST", listName(R.array.device_types, oldSettings.getInt("DEVICE_TYPE", 0)));
        // commit writes synchronously, so the values are stored before finish.
        editor.commit();
        // With the backups gone, a later visit starts from an empty file.
        oldSettings.edit().clear().commit();
        Toast.makeText(this, R.string.settings_notsaved, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Maps an index to the name at that position in the array. A negative index, such as -1 from a
     * failed indexOf, or one past the end gives null.
     */
    private String listName(int arrayRes, int index) {
        String[] names = getResources().getStringArray(arrayRes);
        return index >= 0 && index < names.length ? names[index] : null;
    }
}
