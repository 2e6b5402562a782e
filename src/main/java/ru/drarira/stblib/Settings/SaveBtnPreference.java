package ru.drarira.stblib.Settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import ru.drarira.stblib.R;

/**
 * The "Save and exit" row at the end of the settings screen, drawn from layout btn_save_and_exit.
 * SettingsFragment gives it the click listener that leaves through SettingsActivity's back handling.
 */
public class SaveBtnPreference extends Preference {
    public SaveBtnPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.btn_save_and_exit);
    }
}
