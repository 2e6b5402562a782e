// Stand-in for androidx.preference.PreferenceFragmentCompat (not served by any registry here), on android.app.Fragment:
// inflates the screen, shows it as a scrolling list of rows and keeps the rows up to date.
package androidx.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceManager preferenceManager;
    private LinearLayout list;
    private boolean rebuildPosted;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        preferenceManager.onHierarchyChanged = this::postRebuild;
        onCreatePreferences(savedInstanceState, null);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.screen;
    }

    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        PreferenceScreen root = preferenceManager.inflate(preferencesResId);
        // A rootKey whose preference is not a PreferenceScreen fails here with ClassCastException,
        // where the library throws IllegalArgumentException.
        if (rootKey != null)
            root = (PreferenceScreen) root.find(rootKey);
        preferenceManager.setScreen(root);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        return (T) preferenceManager.findPreference(key.toString());
    }

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null)
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        postRebuild();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    private void postRebuild() {
        if (list != null && !rebuildPosted) {
            rebuildPosted = true;
            handler.post(this::rebuild);
        }
    }

    // One row a visible preference, a category's rows after its header; focus stays on its preference.
    private void rebuild() {
        rebuildPosted = false;
        if (list == null)
            return;
        View focused = list.findFocus();
        Object focusedKey = focused == null ? null : focused.getTag();
        list.removeAllViews();
        addRows(getPreferenceScreen());
        View again = focusedKey == null ? null : list.findViewWithTag(focusedKey);
        if (again != null)
            again.requestFocus();
    }

    /**
     * A nested PreferenceScreen has its children listed inline, whereas the library shows such a
     * screen as one row that opens it, and no preference is ever hidden, as the library can hide
     * one.
     */
    private void addRows(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            list.addView(preference.createRow(list));
            if (preference instanceof PreferenceGroup)
                addRows((PreferenceGroup) preference);
        }
    }
}
