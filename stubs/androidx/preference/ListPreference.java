// Stand-in for androidx.preference.ListPreference (not served by any registry here): one of its entry values, chosen in a dialog.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Its choice dialog is a plain AlertDialog built on click rather than the library's dialog
 * fragment, and setValue stores the value even when it has not changed, where the library stores
 * an unchanged value only on the first set.
 */
public class ListPreference extends Preference {
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private final CharSequence dialogTitle;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = textArray(attrs, "entries");
        entryValues = textArray(attrs, "entryValues");
        dialogTitle = text(attrs, "dialogTitle");
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        boolean changed = !TextUtils.equals(this.value, value);
        this.value = value;
        persist(value);
        if (changed)
            notifyChanged();
    }

    public void setValueIndex(int index) {
        if (entryValues != null)
            setValue(entryValues[index].toString());
    }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].toString().equals(value))
                    return i;
            }
        }
        return -1;
    }

    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index < 0 || entries == null ? null : entries[index];
    }

    @Override
    void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString(defaultValue));
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle != null ? dialogTitle : getTitle())
                .setSingleChoiceItems(entries, findIndexOfValue(value), (dialog, which) -> {
                    dialog.dismiss();
                    String chosen = entryValues[which].toString();
                    if (callChangeListener(chosen))
                        setValue(chosen);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
