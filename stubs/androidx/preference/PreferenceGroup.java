// Stand-in for androidx.preference.PreferenceGroup (not served by any registry here): ordered children, found by key.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {
    private final List<Preference> children = new ArrayList<>();
    private int nextOrder;

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPreferenceCount() {
        return children.size();
    }

    public Preference getPreference(int index) {
        return children.get(index);
    }

    // A preference keeps the place of its first adding, so one added back returns to it.
    public boolean addPreference(Preference preference) {
        if (children.contains(preference))
            return true;
        if (preference.order < 0)
            preference.order = nextOrder++;
        int i = 0;
        while (i < children.size() && children.get(i).order <= preference.order)
            i++;
        children.add(i, preference);
        preference.parent = this;
        if (manager != null)
            preference.attach(manager);
        notifyChanged();
        return true;
    }

    public boolean removePreference(Preference preference) {
        if (!children.remove(preference))
            return false;
        preference.parent = null;
        notifyChanged();
        return true;
    }

    /**
     * Only children are searched, never this group's own key, whereas the library's findPreference
     * returns the group itself when its key matches.
     */
    Preference find(String key) {
        for (Preference child : children) {
            if (key.equals(child.getKey()))
                return child;
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).find(key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Override
    void attach(PreferenceManager manager) {
        super.attach(manager);
        for (Preference child : children)
            child.attach(manager);
    }
}
