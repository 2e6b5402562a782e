// Stand-in for androidx.preference.SwitchPreference (not served by any registry here): an on/off setting, toggled by a click.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class SwitchPreference extends Preference {
    private final boolean disableDependentsState;
    private boolean checked;
    private boolean checkedSet;

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableDependentsState = Boolean.parseBoolean(String.valueOf(text(attrs, "disableDependentsState")));
    }

    public boolean isChecked() {
        return checked;
    }

    // The state is set before it is stored, so a listener of the file may set it back.
    public void setChecked(boolean checked) {
        boolean changed = this.checked != checked;
        if (changed || !checkedSet) {
            this.checked = checked;
            checkedSet = true;
            persist(checked);
            if (changed)
                notifyChanged();
        }
    }

    @Override
    boolean shouldDisableDependents() {
        return checked == disableDependentsState || super.shouldDisableDependents();
    }

    @Override
    void onSetInitialValue(Object defaultValue) {
        setChecked(prefs().getBoolean(getKey(), Boolean.parseBoolean(String.valueOf(defaultValue))));
    }

    @Override
    void onClick() {
        boolean value = !checked;
        if (callChangeListener(value))
            setChecked(value);
    }

    @Override
    View createWidget(Context c) {
        Switch widget = new Switch(c);
        widget.setChecked(checked);
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }
}
