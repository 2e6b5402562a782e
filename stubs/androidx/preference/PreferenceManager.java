// Stand-in for androidx.preference.PreferenceManager (not served by any registry here): the named settings file and the inflater.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class PreferenceManager {
    final Context context;
    private String sharedPreferencesName;
    PreferenceScreen screen;
    Runnable onHierarchyChanged;

    PreferenceManager(Context context) {
        this.context = context;
        sharedPreferencesName = context.getPackageName() + "_preferences";
    }

    public void setSharedPreferencesName(String name) {
        sharedPreferencesName = name;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    Preference findPreference(String key) {
        return screen == null ? null : screen.find(key);
    }

    void hierarchyChanged() {
        if (onHierarchyChanged != null)
            onHierarchyChanged.run();
    }

    // Each tag names the class (short names are in this package), built with (Context, AttributeSet).
    PreferenceScreen inflate(int xmlRes) {
        // Every element must name a Preference class, so intent or extra elements end in
        // InflateException here, while the library's inflater turns them into the preference's
        // intent.
        List<PreferenceGroup> open = new ArrayList<>();
        PreferenceScreen root = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlRes)) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Preference preference = (Preference) Class.forName(name.contains(".") ? name : "androidx.preference." + name)
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, parser);
                    if (open.isEmpty())
                        root = (PreferenceScreen) preference;
                    else
                        open.get(open.size() - 1).addPreference(preference);
                    open.add(preference instanceof PreferenceGroup ? (PreferenceGroup) preference : null);
                } else if (type == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                }
            }
        } catch (Exception e) {
            throw new InflateException("Error inflating preferences: " + e, e);
        }
        return root;
    }

    void setScreen(PreferenceScreen screen) {
        this.screen = screen;
        screen.attach(this);
        hierarchyChanged();
    }
}
