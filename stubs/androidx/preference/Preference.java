// Stand-in for androidx.preference.Preference (not served by any registry here): one keyed setting, a row of the list.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    static final String NS = "http://schemas.android.com/apk/res/android";

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    private String dependencyKey;
    private boolean enabled = true;
    private int layoutResource;
    final Object defaultValue;
    PreferenceManager manager;
    PreferenceGroup parent;
    int order = -1;
    private OnPreferenceClickListener clickListener;
    private OnPreferenceChangeListener changeListener;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        key = attrs == null ? null : attrs.getAttributeValue(NS, "key");
        dependencyKey = attrs == null ? null : attrs.getAttributeValue(NS, "dependency");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
        // The default is kept as the attribute's text for every type, while the library reads it
        // per type, for example as a boolean for a switch; no persistent attribute is read either,
        // so any preference with a key is stored.
        defaultValue = text(attrs, "defaultValue");
    }

    // A literal attribute, or the text of the resource it points at.
    CharSequence text(AttributeSet attrs, String name) {
        if (attrs == null)
            return null;
        int res = attrs.getAttributeResourceValue(NS, name, 0);
        return res != 0 ? context.getText(res) : attrs.getAttributeValue(NS, name);
    }

    CharSequence[] textArray(AttributeSet attrs, String name) {
        int res = attrs == null ? 0 : attrs.getAttributeResourceValue(NS, name, 0);
        return res != 0 ? context.getResources().getTextArray(res) : null;
    }

    public String getKey() {
        return key;
    }

    CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    // Disabled by its own flag, by its dependency's state or by a disabled parent.
    public boolean isEnabled() {
        Preference dependency = dependencyKey == null || manager == null ? null : manager.findPreference(dependencyKey);
        return enabled && (dependency == null || !dependency.shouldDisableDependents())
                && (parent == null || parent.isEnabled());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public void setDependency(String dependencyKey) {
        if (dependencyKey != null && manager != null && manager.findPreference(dependencyKey) == null)
            throw new IllegalStateException("Dependency \"" + dependencyKey + "\" not found for preference \"" + key + "\"");
        this.dependencyKey = dependencyKey;
        notifyChanged();
    }

    boolean shouldDisableDependents() {
        return !isEnabled();
    }

    boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    // The type's own action first (a switch is already toggled when the click listener runs).
    void performClick() {
        if (!isEnabled())
            return;
        // The click listener's result is ignored and nothing more is started, while in the library
        // a true result ends the click and otherwise the tree click listener or the preference's
        // intent can act.
        onClick();
        if (clickListener != null)
            clickListener.onPreferenceClick(this);
    }

    void onClick() {
    }

    // Joins a hierarchy: takes the stored value, or the default one (which is then stored).
    void attach(PreferenceManager manager) {
        this.manager = manager;
        SharedPreferences prefs = prefs();
        if (prefs != null && (prefs.contains(key) || defaultValue != null))
            onSetInitialValue(defaultValue);
    }

    void onSetInitialValue(Object defaultValue) {
    }

    SharedPreferences prefs() {
        return manager == null || key == null ? null : manager.getSharedPreferences();
    }

    String getPersistedString(Object defaultValue) {
        String value = defaultValue == null ? null : defaultValue.toString();
        SharedPreferences prefs = prefs();
        return prefs == null ? value : prefs.getString(key, value);
    }

    void persist(Object value) {
        SharedPreferences prefs = prefs();
        if (prefs == null)
            return;
        if (value instanceof Boolean)
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        else
            prefs.edit().putString(key, (String) value).apply();
    }

    void notifyChanged() {
        if (manager != null)
            manager.hierarchyChanged();
    }

    View createRow(ViewGroup list) {
        Context c = list.getContext();
        View row;
        // An inflated layout becomes the whole row and gets no title or summary filled in, unlike
        // the library, which binds title and summary into the views of its layout.
        if (layoutResource != 0) {
            row = LayoutInflater.from(c).inflate(layoutResource, list, false);
        } else {
            LinearLayout box = new LinearLayout(c);
            box.setPadding(32, 16, 32, 16);
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(label(c, title, 18, 0xFF000000));
            if (summary != null)
                texts.addView(label(c, summary, 14, 0xFF555555));
            box.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            View widget = createWidget(c);
            if (widget != null)
                box.addView(widget);
            row = box;
        }
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0x4000A0FF));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x4000A0FF));
        row.setBackground(background);
        row.setFocusable(true);
        row.setOnClickListener(v -> performClick());
        return state(row);
    }

    View createWidget(Context c) {
        return null;
    }

    View state(View row) {
        row.setTag(key);
        row.setEnabled(isEnabled());
        row.setAlpha(isEnabled() ? 1f : 0.4f);
        return row;
    }

    static TextView label(Context c, CharSequence text, int sp, int color) {
        TextView view = new TextView(c);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (sp > 18)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
}
