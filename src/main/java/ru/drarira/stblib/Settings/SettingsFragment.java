/*
 * Builds the app's settings screen from an XML preference resource and keeps it in step with the
 * preferences file that MainActivity.mSettings also reads. Before inflation, initDataPrefs turns
 * the stored PLAYER_TYPE and DEVICE_TYPE indexes into the string values the list preferences
 * display. Once a new entry is stored, the shared-preferences listener turns that string back into
 * an index. changePrefs then hides entries according to string resources, stores false for several
 * hidden switches and fills summaries, while a per-preference change listener records in
 * SettingsActivity.oldSettings the value a key held before it changed. Buttons open dialogs that
 * reset the portal, refresh the downloaded multi-portal list by polling a static completion flag
 * once a second, list all settings, or pin a home-screen shortcut backed by a fresh copy of the
 * settings file.
 */
package ru.drarira.stblib.Settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Package name of the application context, passed to Controller.setMultiPortalDefault when no
     * first multi-portal URL is stored yet.
     */
    private String package_name;
    /**
     * True when the enable_multi_portal resource reads "yes" in any letter case. It swaps the
     * free-text portal URL for the portal list in changePrefs and changes what the reset button
     * does.
     */
    private boolean multiportal = false;
    /**
     * Index into the player_names array. The 6 stays when the fragment has no arguments; with
     * arguments but no player_type key, Bundle.getInt gives 0. initDataPrefs uses it only when
     * PLAYER_TYPE has never been stored.
     */
    private int player_type = 6;
    private boolean initPrefsEnd = false;

    /**
     * The four advanced categories are held in fields because, once removed from the screen,
     * findPreference can no longer reach them, yet they must be added back when the player type
     * changes.
     */
    private PreferenceCategory ijkAdvancedCategory;
    private PreferenceCategory vlcAdvancedCategory;
    private PreferenceCategory exoAdvancedCategory;
    private PreferenceCategory media3AdvancedCategory;

    /**
     * Timer that polls for the end of the multi-portal download. Only one exists at a time: it is
     * cancelled before a new one starts and in onDestroy.
     */
    private CountDownTimer onPostExecuteEndTimer;

    /**
     * Order matters in this method: initDataPrefs writes the list values before
     * setPreferencesFromResource inflates the screen, so the ListPreferences start with the
     * converted values rather than their XML defaults.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getArguments() != null) {
            player_type = getArguments().getInt("player_type");
            Logs.d(MainActivity.logSettings, "SettingsFragment: onCreatePreferences", "player_type="+ player_type);
        }
        else {
            Logs.d(MainActivity.logSettings, "SettingsFragment: onCreatePreferences", "arguments is null");
        }
        // Read from the application context, so the value does not depend on which activity hosts
        // the fragment.
        package_name = requireActivity().getApplicationContext().getPackageName();
        multiportal = getString(R.string.enable_multi_portal).equalsIgnoreCase("yes");

        initDataPrefs();
        initPrefsEnd = true;

        // Set before inflation so every inflated preference reads and persists into
        // APP_PREFERENCES, the same file initDataPrefs opens as MainActivity.mSettings, rather
        // than the default preferences file.
        getPreferenceManager().setSharedPreferencesName(MainActivity.APP_PREFERENCES);
        setPreferencesFromResource(R.xml.settings_screen, rootKey);
    }

    /**
     * Wires listeners onto the preferences inflated in onCreatePreferences, prunes the screen with
     * changePrefs, and then gives one change listener to every entry of the categories, including
     * the advanced categories that are currently hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.white));

        // Click listeners are attached before changePrefs runs. changePrefs removes
        // CHECK_UPDATE_BUTTON every time and other buttons depending on resources, and
        // findPreference returns null for a removed preference, so these calls would throw
        // NullPointerException if made afterwards.
        findPreference("PORTAL_DEFAULT_BUTTON").setOnPreferenceClickListener(resetUrlPortalListener);
        findPreference("MULTI_PORTAL_UPDATE_BUTTON").setOnPreferenceClickListener(updateMultiPortalListListener);
        findPreference("DEVICE_SETTINGS_BUTTON").setOnPreferenceClickListener(openDeviceSettingsListener);
        findPreference("CHECK_UPDATE_BUTTON").setOnPreferenceClickListener(checkUpdateListener);
        findPreference("ALL_INFORMATION_BUTTON").setOnPreferenceClickListener(openAllInformationListener);
        findPreference("ENABLE_DEMO_MODE").setOnPreferenceClickListener(switchDemoModeListener);
        findPreference("CHECK_FREEZ").setOnPreferenceClickListener(switchCheckFreezListener);
        findPreference("CREATE_SHORTCUT_BUTTON").setOnPreferenceClickListener(createShortcutListener);

        // Besides pruning, this fills the four advanced-category fields that the loop below reads.
        changePrefs();

        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory category;
        // Index 0 and the last entry of the screen get no change listener. Every entry in between
        // must be a PreferenceCategory, or the cast throws ClassCastException. The four advanced
        // categories follow the screen's entries, so that those changePrefs has already removed
        // get their listeners too for when they are added back.
        PreferenceCategory[] advancedCategories = {ijkAdvancedCategory, vlcAdvancedCategory, exoAdvancedCategory, media3AdvancedCategory};
        int lastEntry = screen.getPreferenceCount() - 1;
        // Example: with 7 entries on the screen, lastEntry is 6 and j runs from 1 to 9; j from 1
        // to 5 takes screen entries 1 to 5, and j from 6 to 9 takes advancedCategories[0] to [3].
        // An advanced category that is still shown and sits among those screen entries is visited
        // twice, and its second listener replaces the first.
        for (int j = 1; j < lastEntry + advancedCategories.length; j++) {
            category = j < lastEntry ? (PreferenceCategory) screen.getPreference(j) : advancedCategories[j - lastEntry];
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                // The change listener runs before the new value is stored, so mSettings still
                // holds the old one. It copies that old value into SettingsActivity.oldSettings
                // only when the value really changes and the key has no entry there yet, so
                // repeated edits keep the earliest value.
                category.getPreference(i).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        Logs.d(MainActivity.logSettings, "SettingsFragment: onCreateView","onPreferenceChange "+ preference.getKey()+", value="+value);
                        if (value instanceof String){
                            switch (preference.getKey()) {
                                case "URL_PORTAL":
                                    final String portalUrl = (String)value;
                                    if (portalUrl.contains(" ") || portalUrl.contains(",") || portalUrl.contains(";")) {
                                        String cleanedPortalUrl = portalUrl.replaceAll("[ ,;]", "");
                                        Logs.d(MainActivity.logSettings, "SettingsFragment: onPreferenceChange","cleanedPortalUrl="+ cleanedPortalUrl);
                                        ((EditTextPreference)preference).setText(cleanedPortalUrl);
                                        // The first-change record compares the raw input, not the
                                        // cleaned text, against the stored URL.
                                        if (!value.equals(MainActivity.mSettings.getString(preference.getKey(), "Unknown")) && !SettingsActivity.oldSettings.contains(preference.getKey()))
                                            SettingsActivity.oldSettings.edit().putString(preference.getKey(), MainActivity.mSettings.getString(preference.getKey(), "Unknown")).apply();
                                        if (!cleanedPortalUrl.equals(MainActivity.mSettings.getString(preference.getKey(), "Unknown"))) {
                                            MainActivity.mSettings.edit().putString(preference.getKey(), cleanedPortalUrl).apply();
                                        }
                                        // Returning false stops the preference from storing the
                                        // raw input; the cleaned text already set through setText
                                        // stands in its place.
                                        return false;
                                    } else {
                                        if (!value.equals(MainActivity.mSettings.getString(preference.getKey(), "Unknown")) && !SettingsActivity.oldSettings.contains(preference.getKey()))
                                            SettingsActivity.oldSettings.edit().putString(preference.getKey(), MainActivity.mSettings.getString(preference.getKey(), "Unknown")).apply();
                                    }
                                    break;
                                case "PLAYER_TYPE_LIST":
                                    // The old player is recorded as the integer PLAYER_TYPE, the
                                    // form initDataPrefs reads, with player_type as the fallback
                                    // when no index is stored.
                                    if (!value.equals(MainActivity.mSettings.getString("PLAYER_TYPE_LIST", "Unknown")) && !SettingsActivity.oldSettings.contains("PLAYER_TYPE"))
                                        SettingsActivity.oldSettings.edit().putInt("PLAYER_TYPE", MainActivity.mSettings.getInt("PLAYER_TYPE", player_type)).apply();
                                    // After these four steps exactly one advanced category is on
                                    // the screen, the one matching the new value, or none for any
                                    // other value. PreferenceGroup treats adding a category
                                    // already present, or removing one already absent, as a no-op,
                                    // so the steps work from any prior state.
                                    if (value.equals("IJK"))
                                        screen.addPreference(ijkAdvancedCategory);
                                    else screen.removePreference(ijkAdvancedCategory);
                                    if (value.equals("VLC")) {
                                        screen.addPreference(vlcAdvancedCategory);
                                        // A re-shown category was skipped by the summary loop in
                                        // changePrefs, which only walks categories still on the
                                        // screen, so its list and text summaries are refreshed
                                        // here.
                                        updatePrefSummary("PLAYER_RENDER_MODE");
                                    }
                                    else screen.removePreference(vlcAdvancedCategory);
                                    if (value.equals("Exo"))
                                        screen.addPreference(exoAdvancedCategory);
                                    else screen.removePreference(exoAdvancedCategory);
                                    if (value.equals("Media3")) {
                                        screen.addPreference(media3AdvancedCategory);
                                        updatePrefSummary("MEDIA3_RENDER_MODE");
                                        updatePrefSummary("ENABLE_MEDIA3_OKHTTP");
                                        updatePrefSummary("MEDIA3_DNS_IP");
                                    }
                                    else screen.removePreference(media3AdvancedCategory);
                                    break;
                                case "DEVICE_TYPE_LIST":
                                    // Like the player type, the old device type is recorded as its
                                    // integer index, defaulting to 0.
                                    if (!value.equals(MainActivity.mSettings.getString("DEVICE_TYPE_LIST", "Unknown")) && !SettingsActivity.oldSettings.contains("DEVICE_TYPE"))
                                        SettingsActivity.oldSettings.edit().putInt("DEVICE_TYPE", MainActivity.mSettings.getInt("DEVICE_TYPE", 0)).apply();
                                    break;
                                case "MULTI_PORTAL_URL_LIST":
                                    // This case has no first-change guard: every real change
                                    // overwrites URL_PORTAL and MULTI_PORTAL_URL_LIST in
                                    // oldSettings. getIndexOfMultiportalList("") reads the list's
                                    // still unchanged value, so the URL recorded is the one
                                    // selected before this change, or MainActivity._portal_url if
                                    // none is stored under that index.
                                    if (!value.equals(MainActivity.mSettings.getString("MULTI_PORTAL_URL_LIST", "Unknown"))) {
                                        SettingsActivity.oldSettings.edit().putString("URL_PORTAL", MainActivity.mSettings.getString("MULTI_PORTAL_URL" + getIndexOfMultiportalList(""), MainActivity._portal_url)).apply();
                                        SettingsActivity.oldSettings.edit().putString("MULTI_PORTAL_URL_LIST", String.valueOf(value)).apply();
                                    }
                                    break;
                                default:
                                    if (!value.equals(MainActivity.mSettings.getString(preference.getKey(), "Unknown")) && !SettingsActivity.oldSettings.contains(preference.getKey()))
                                        SettingsActivity.oldSettings.edit().putString(preference.getKey(), MainActivity.mSettings.getString(preference.getKey(), "Unknown")).apply();
                                    break;
                            }
                        }
                        else if (value instanceof Integer){
                            // Integer and Boolean values follow the same first-change rule, with 0
                            // and false as the defaults when the key has never been stored.
                            if ((int)value != MainActivity.mSettings.getInt(preference.getKey(), 0) && !SettingsActivity.oldSettings.contains(preference.getKey())){
                                SettingsActivity.oldSettings.edit().putInt(preference.getKey(), MainActivity.mSettings.getInt(preference.getKey(), 0)).apply();
                            }
                        }
                        else if (value instanceof Boolean){
                            if ((boolean)value != MainActivity.mSettings.getBoolean(preference.getKey(), false) && !SettingsActivity.oldSettings.contains(preference.getKey())) {
                                SettingsActivity.oldSettings.edit().putBoolean(preference.getKey(), MainActivity.mSettings.getBoolean(preference.getKey(), false)).apply();
                            }
                        }
                        // Returning true lets the preference store the new value, which then
                        // reaches OnSharedPreferenceChangeListener while the fragment is resumed.
                        return true;
                    }
                });
            }
        }
        return view;
    }

    /**
     * The save button only leaves the screen through the activity's back handling; each preference
     * has already been stored as it changed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Кнопка "SaveAndExit"
        final SaveBtnPreference saveAndExit = findPreference("BTN_SAVE_AND_EXIT");
        if (saveAndExit != null) {
            saveAndExit.setOnPreferenceClickListener(preference -> {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;
            });
        }
    }

    /**
     * Cancelling stops further ticks and onFinish, which call getString and would throw
     * IllegalStateException once the fragment is detached.
     */
    @Override
    public void onDestroy() {
        if (onPostExecuteEndTimer != null)
            onPostExecuteEndTimer.cancel();

        super.onDestroy();
    }

    /**
     * The listener is active only between onResume and onPause, so writes made during
     * onCreateView, such as setValueIndex in setMultiportalListEntries, do not reach it. It lives
     * in a field because SharedPreferences keeps registered listeners only weakly referenced.
     */
    @Override
    public void onResume() {
        Logs.d(MainActivity.logSettings, "SettingsFragment: onResume", "start");
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        Logs.d(MainActivity.logSettings, "SettingsFragment: onPause", "start");
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener);
        super.onPause();
    }

    /**
     * Runs after a value is stored: it refreshes the summary of list and text preferences and
     * turns some list choices into the keys the rest of the app reads. Writes it makes under keys
     * such as PLAYER_TYPE or DEVICE_TYPE match no preference and no case, so if they arrive back
     * here they end at once.
     */
    SharedPreferences.OnSharedPreferenceChangeListener OnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            Logs.d(MainActivity.logSettings, "SettingsFragment: OnSharedPreferenceChangeListener", "key=" + key);
            // Preferences of other types, and keys with no preference on the screen, get no
            // summary update.
            if (findPreference(key) instanceof ListPreference || findPreference(key) instanceof EditTextPreference) {
                updatePrefSummary(key);
            }
            switch (key) {
                case "PLAYER_TYPE_LIST":
                    // Stores the position of the chosen name within player_names. Example: if the
                    // value is the third name of the array, PLAYER_TYPE becomes 2; a value not in
                    // the array gives -1.
                    MainActivity.mSettings.edit().putInt("PLAYER_TYPE", Arrays.asList(getResources().getStringArray(R.array.player_names)).indexOf(((ListPreference) findPreference("PLAYER_TYPE_LIST")).getValue())).apply();
                    break;
                case "DEVICE_TYPE_LIST":
                    // Same conversion against device_types, stored as DEVICE_TYPE.
                    MainActivity.mSettings.edit().putInt("DEVICE_TYPE", Arrays.asList(getResources().getStringArray(R.array.device_types)).indexOf(((ListPreference) findPreference("DEVICE_TYPE_LIST")).getValue())).apply();
                    break;
                case "MULTI_PORTAL_URL_LIST":
                    // Copies the URL stored under MULTI_PORTAL_URL plus the selected index into
                    // URL_PORTAL. A value missing from the list falls back to the
                    // MULTI_PORTAL_DEFAULT index, and a missing URL to MainActivity._portal_url.
                    MainActivity.mSettings.edit().putString("URL_PORTAL", MainActivity.mSettings.getString("MULTI_PORTAL_URL" + getIndexOfMultiportalList(""), MainActivity._portal_url)).apply();
                    break;
                case "AUTOSTART":
                    Logs.d(MainActivity.logAnother, "SettingsFragment: OnSharedPreferenceChangeListener", "APP_PREFERENCES_AUTOSTART start");
                    // The overlay permission is checked only when autostart is switched on and the
                    // API level is above 28; switching it off, or lower levels, needs nothing more
                    // here.
                    if (((SwitchPreference) findPreference(key)).isChecked() && Controller.version_int > 28) {
                        Logs.d(MainActivity.logAnother, "SettingsFragment: OnSharedPreferenceChangeListener", "APP_PREFERENCES_AUTOSTART start checkPermission " + Settings.canDrawOverlays(requireContext()));
                        boolean checkPermission = Settings.canDrawOverlays(requireContext());
                        // Without overlay permission the switch is set back off. That stores false
                        // and calls this listener again with the switch unchecked, so the second
                        // pass skips this block. The one-button dialog cannot be closed with back;
                        // its button opens the system overlay-permission screen.
                        if (!checkPermission) {
                            ((SwitchPreference) findPreference(key)).setChecked(false);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                            View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
                            builder.setView(customLayout);
                            builder.setCancelable(false);

                            final AlertDialog dialog = builder.create();

                            TextView mTitle = customLayout.findViewById(R.id.dialog_title);
                            TextView mMessage = customLayout.findViewById(R.id.dialog_message);
                            Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
                            Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

                            ((ViewGroup)mNegativeButton.getParent()).removeView(mNegativeButton);

                            mTitle.setText(R.string.permission_dialog_title);
                            mMessage.setText(R.string.permission_dialog_system_aler_window);
                            mPositiveButton.setText(R.string.permission_dialog_okay);
                            mPositiveButton.requestFocus();
                            // The switch stays off after this; the user has to turn it on again
                            // once the permission is granted.
                            mPositiveButton.setOnClickListener(v -> {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                startActivity(intent);
                                dialog.cancel();
                            });

                            dialog.show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Asks for confirmation before restoring the default portal. In multi-portal mode the message
     * names the entry stored as MULTI_PORTAL_NAME for the MULTI_PORTAL_DEFAULT index, falling back
     * to the default_portal_url resource; otherwise it shows that resource.
     */
    Preference.OnPreferenceClickListener resetUrlPortalListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String portalName;
            String portalUrl;

            if (multiportal) {
                portalUrl = MainActivity.mSettings.getString("MULTI_PORTAL_NAME" + MainActivity.mSettings.getInt("MULTI_PORTAL_DEFAULT", 0), getString(R.string.default_portal_url));
            }
            else portalUrl = getString(R.string.default_portal_url);

            portalName = getString(R.string.portal_default_button_summary) + "?";

            String fullSummary = getString(R.string.portal_default_dialog_summary) + " " + portalUrl;
            SpannableStringBuilder spannableString = new SpannableStringBuilder(fullSummary);

            // indexOf always finds the text because fullSummary ends with it. Example: a
            // 10-character prefix and the added space put a 12-character name at 11, so characters
            // 11 to 23 are bold.
            int startIndex = fullSummary.indexOf(portalUrl);
            int endIndex = startIndex + portalUrl.length();
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
            builder.setView(customLayout);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();

            TextView mTitle = customLayout.findViewById(R.id.dialog_title);
            TextView mMessage = customLayout.findViewById(R.id.dialog_message);
            Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
            Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

            mTitle.setText(portalName);
            mMessage.setText(spannableString);
            mPositiveButton.setText(R.string.alert_dialog_yes);
            mNegativeButton.setText(R.string.alert_dialog_cancel);
            mPositiveButton.requestFocus();
            mPositiveButton.setOnClickListener(v -> {
                // Multi-portal mode selects the default entry; storing it lets the
                // shared-preferences listener copy its URL into URL_PORTAL. Neither setValueIndex
                // nor setText goes through the per-preference change listener, so the
                // single-portal branch records the old URL into oldSettings itself, by the same
                // first-change rule.
                if (multiportal) {
                    ((ListPreference) findPreference("MULTI_PORTAL_URL_LIST")).setValueIndex(MainActivity.mSettings.getInt("MULTI_PORTAL_DEFAULT", 0));
                } else {
                    String defaultUrlPortal = getString(R.string.default_portal_url);
                    if (!defaultUrlPortal.equals(MainActivity.mSettings.getString("URL_PORTAL", "Unknown")) && !SettingsActivity.oldSettings.contains("URL_PORTAL"))
                        SettingsActivity.oldSettings.edit().putString("URL_PORTAL", MainActivity.mSettings.getString("URL_PORTAL", "Unknown")).apply();
                    ((EditTextPreference) findPreference("URL_PORTAL")).setText(defaultUrlPortal);
                }
                dialog.cancel();
            });
            // Cancel only closes the dialog; with setCancelable(false), back does not.
            mNegativeButton.setOnClickListener(v -> dialog.cancel());

            dialog.show();

            return false;
        }
    };

    Preference.OnPreferenceClickListener updateMultiPortalListListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            updateMultiportalList();
            return false;
        }
    };

    /**
     * Starts downloading the multi-portal configuration and polls for its end. The request URL is
     * the config URL stored for the selected portal index, or the current url_update_config if
     * none is stored, plus MainActivity.parameters and a multiportal target query. The portal
     * category stays disabled until MainActivity.onPostExecuteEnd becomes true or 30 seconds pass.
     */
    private void updateMultiportalList() {
        Logs.d(MainActivity.logSettings, "SettingsFragment: updateMultiportalList()", "start");

        final Preference mUpdateButton = findPreference("MULTI_PORTAL_UPDATE_BUTTON");
        final PreferenceCategory portalCategory = findPreference("PORTAL_CATEGORY");
        // The result replaces the static MainActivity.url_update_config itself, with the
        // parameters already appended.
        MainActivity.url_update_config = MainActivity.mSettings.getString("MULTI_PORTAL_CONFIG" + getIndexOfMultiportalList(""), MainActivity.url_update_config) + MainActivity.parameters;

        Logs.d(MainActivity.logMain, "SettingsFragment: updateMultiportalList()", "url_update_config: " + MainActivity.url_update_config);
        portalCategory.setEnabled(false);
        // Cleared before the download starts, so a completion left from an earlier run is not
        // taken for this one.
        MainActivity.onPostExecuteEnd = false;
        // Arguments for MainActivity.DownloadFileFromURL; the URL carries the target=multiportal
        // query.
        String[] args = {"1", MainActivity.url_update_config + "?target=multiportal", "multi"};
        new MainActivity.DownloadFileFromURL().execute(args);
        // Only one polling timer runs; a second tap replaces the first.
        if (onPostExecuteEndTimer != null) {
            onPostExecuteEndTimer.cancel();
        }
        // Ticks about once a second for 30 seconds; CountDownTimer delivers the first tick right
        // at start, so the summary begins at ...30... and counts down with the time field.
        onPostExecuteEndTimer = new CountDownTimer(30000, 1000) {
            private int time = 30;
            @Override
            public void onTick(long millisUntilFinished) {
                mUpdateButton.setSummary("..." + time + "...");
                time--;

                // Once the flag is seen, the list is filled from the downloaded values and
                // cancel() stops the timer, so onFinish does not run as well.
                if (MainActivity.onPostExecuteEnd) {
                    setMultiportalListEntries();
                    portalCategory.setEnabled(true);
                    mUpdateButton.setSummary(getString(R.string.multiportal_url_update_summary));
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                setMultiportalListEntries();
                portalCategory.setEnabled(true);
                mUpdateButton.setSummary(getString(R.string.multiportal_url_update_summary));
            }
        }.start();
    }

    /**
     * Fills MULTI_PORTAL_URL_LIST from indexed keys in mSettings, names as entries and URLs as
     * entry values. Example: MULTI_PORTAL_COUNT 3 reads MULTI_PORTAL_NAME0 to 2 and
     * MULTI_PORTAL_URL0 to 2, with "undefined" for any key not stored.
     */
    private void setMultiportalListEntries() {
        Logs.d(MainActivity.logMain, "SettingsFragment: setMultiportalListEntries()", "start");

        // With no first URL stored, defaults are set through Controller and a download is started;
        // its timer calls this method again when the download ends or times out.
        if (!MainActivity.mSettings.contains("MULTI_PORTAL_URL0")) {
            Controller.setMultiPortalDefault(package_name);
            updateMultiportalList();
        } else {
            ListPreference listPreference = findPreference("MULTI_PORTAL_URL_LIST");
            // The count defaults to 1, so a missing count still reads index 0.
            int length = MainActivity.mSettings.getInt("MULTI_PORTAL_COUNT", 1);
            CharSequence[] name = new CharSequence[length];
            CharSequence[] url = new CharSequence[length];

            for (int i = 0; i < length; i++) {
                name[i] = MainActivity.mSettings.getString("MULTI_PORTAL_NAME" + i, "undefined");
                url[i] = MainActivity.mSettings.getString("MULTI_PORTAL_URL" + i, "undefined");
            }

            // Both arrays have the same length, so position i pairs name i with URL i.
            listPreference.setEntryValues(url);
            listPreference.setEntries(name);
            // URL_PORTAL decides the selection. An empty or missing URL makes
            // getIndexOfMultiportalList use the list's current value; a URL not in the list yields
            // MULTI_PORTAL_DEFAULT, which the range check below still tests before falling back to
            // index 0.
            int index = getIndexOfMultiportalList(Objects.requireNonNull(MainActivity.mSettings.getString("URL_PORTAL", "")));
            if (index >= 0 && index < length) {
                // setValueIndex stores the value, so while the fragment is resumed the
                // shared-preferences listener also copies its URL into URL_PORTAL.
                listPreference.setValueIndex(index);
            } else if (length > 0){
                listPreference.setValueIndex(0);
            }
            // getEntry is null when no entry matches the value, for instance with a count of 0;
            // the summary then stays as it was.
            if (listPreference.getEntry() != null)
                listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Opens the system settings; if starting them fails, for example on a device without that
     * screen, the error is only logged.
     */
    Preference.OnPreferenceClickListener openDeviceSettingsListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intentSettings, 0);
            } catch (Exception e) {
                Logs.d(MainActivity.logSettings, "SettingsFragment: openDeviceSettings", "Error: " + e.getMessage());
            }
            return false;
        }
    };

    Preference.OnPreferenceClickListener checkUpdateListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Logs.d(MainActivity.logSettings, "SettingsFragment: checkUpdate", "start");
            return false;
        }
    };

    Preference.OnPreferenceClickListener changePasswordListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intentSettings, 0);
            } catch (Exception e) {
                Logs.d(MainActivity.logSettings, "SettingsFragment: openDeviceSettings", "Error: " + e.getMessage());
            }
            return false;
        }
    };

    /**
     * A two-state preference toggles in onClick before its click listener is called, so the switch
     * has already changed when this runs and the notice appears on every click, on or off. The
     * return value cannot undo the toggle.
     */
    Preference.OnPreferenceClickListener switchDemoModeListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
            builder.setView(customLayout);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();

            TextView mTitle = customLayout.findViewById(R.id.dialog_title);
            TextView mMessage = customLayout.findViewById(R.id.dialog_message);
            Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
            Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

            ((ViewGroup)mNegativeButton.getParent()).removeView(mNegativeButton);

            mTitle.setText(R.string.enable_demo_mode_pref_title);
            mMessage.setText(R.string.enable_demo_mode_dialog_summary);
            mPositiveButton.setText(R.string.permission_dialog_okay);
            mPositiveButton.requestFocus();
            mPositiveButton.setOnClickListener(v -> {
                dialog.cancel();
            });

            dialog.show();

            // True while the preference is enabled, which marks the click as handled so no intent
            // attached to the preference is started.
            return preference.isEnabled();
        }
    };

    /**
     * Runs after the switch has toggled and stored its value, so the value read here is the new
     * one and the notice appears only when the check is being turned on.
     */
    Preference.OnPreferenceClickListener switchCheckFreezListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (MainActivity.mSettings.getBoolean(preference.getKey(), false)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
                builder.setView(customLayout);
                builder.setCancelable(false);

                final AlertDialog dialog = builder.create();

                TextView mTitle = customLayout.findViewById(R.id.dialog_title);
                TextView mMessage = customLayout.findViewById(R.id.dialog_message);
                Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
                Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

                ((ViewGroup)mNegativeButton.getParent()).removeView(mNegativeButton);

                mTitle.setText(R.string.enable_check_freez_pref_title);
                mMessage.setText(R.string.enable_check_freez_dialog_summary);
                mPositiveButton.setText(R.string.permission_dialog_okay);
                mPositiveButton.requestFocus();
                mPositiveButton.setOnClickListener(v -> {
                    dialog.cancel();
                });

                dialog.show();
            }

            return preference.isEnabled();
        }
    };

    /**
     * Shows a dialog whose message view is replaced by a text field prefilled with the app name;
     * Apply passes the entered label to createShortcut.
     */
    Preference.OnPreferenceClickListener createShortcutListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Logs.d(MainActivity.logSettings, "SettingsFragment: createShortcutListener", "start");

            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
            builder.setView(customLayout);
            builder.setCancelable(false);

            final AlertDialog dialog = builder.create();

            TextView mTitle = customLayout.findViewById(R.id.dialog_title);
            TextView mMessage = customLayout.findViewById(R.id.dialog_message);
            Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
            Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

            EditText inputShortcutName = new EditText(requireContext());
            inputShortcutName.setId(View.generateViewId());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // ширина
                    LinearLayout.LayoutParams.WRAP_CONTENT  // высота
            );
            inputShortcutName.setLayoutParams(lp);
            inputShortcutName.setTextSize(16);
            inputShortcutName.setText(getResources().getString(R.string.app_name));
            inputShortcutName.setPadding(0, 0, 0, 10);

            // The title's parent in custom_alert_dialog must be a LinearLayout for this cast to
            // succeed.
            LinearLayout parent = (LinearLayout) mTitle.getParent();
            parent.removeView(mMessage);

            // The index is taken after the message has been removed, so the field lands directly
            // below the title.
            int index = parent.indexOfChild(mTitle);
            parent.addView(inputShortcutName, index + 1);

            mTitle.setText(R.string.create_shortcut_pref_dialog_title);
            mPositiveButton.setText(R.string.create_shortcut_pref_dialog_apply);
            mNegativeButton.setText(R.string.alert_dialog_cancel);
            mPositiveButton.requestFocus();

            mPositiveButton.setOnClickListener(v -> {
                // The label must not be empty: ShortcutInfo.Builder rejects an empty short label.
                // An emptied field gives the field's default, the app name.
                String shortcutName = inputShortcutName.getText().toString();
                createShortcut(shortcutName.isEmpty() ? getResources().getString(R.string.app_name) : shortcutName);
                dialog.cancel();
            });
            mNegativeButton.setOnClickListener(v -> dialog.cancel());

            dialog.show();

            return false;
        }
    };

    /**
     * Builds one text from the stored settings and build facts and shows it in a full-width,
     * one-button dialog. Apart from URL_PORTAL, every value is read behind a contains check, so
     * only keys stored at least once appear and the defaults passed to the getters are not shown.
     */
    Preference.OnPreferenceClickListener openAllInformationListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
            // Unlike the other dialogs here, this one is not set uncancelable, so back also closes
            // it.
            builder.setView(customLayout);

            final AlertDialog dialog = builder.create();

            TextView mTitle = customLayout.findViewById(R.id.dialog_title);
            TextView mMessage = customLayout.findViewById(R.id.dialog_message);
            Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
            Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

            // Entries are joined with "; ", while the AresProxy and settings-password entries end
            // with a line break instead.
            String information = getString(R.string.portal_url_pref_title) + ": " + MainActivity.mSettings.getString("URL_PORTAL", "undefined") + "; ";
            // Player-specific options are listed only when PLAYER_TYPE_LIST is stored, and only
            // those of the player it names; any other name adds none.
            if (MainActivity.mSettings.contains("PLAYER_TYPE_LIST")) {
                information += (getString(R.string.player_type_pref_title) + ": " + MainActivity.mSettings.getString("PLAYER_TYPE_LIST", "undefined") + "; ");
                switch (MainActivity.mSettings.getString("PLAYER_TYPE_LIST", "undefined")) {
                    case "IJK":
                        if (MainActivity.mSettings.contains("ENABLE_IJK_SELECT_TRACK"))
                            information += getString(R.string.ijk_select_track_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_IJK_SELECT_TRACK", true) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_IJK_START_POS"))
                            information += getString(R.string.ijk_start_pos_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_IJK_START_POS", true) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_IJK_BUFFER_FREEZ"))
                            information += getString(R.string.ijk_buffer_freez_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_IJK_BUFFER_FREEZ", true) + "; ";
                        break;
                    case "VLC":
                        if (MainActivity.mSettings.contains("PLAYER_RENDER_MODE"))
                            information += getString(R.string.render_mode_pref_title) + ": " + MainActivity.mSettings.getString("PLAYER_RENDER_MODE", getResources().getStringArray(R.array.vlc_render_modes)[0]) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_VLC_BUFFER_FREEZ"))
                            information += getString(R.string.vlc_buffer_freez_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_VLC_BUFFER_FREEZ", true) + "; ";
                        break;
                    case "Exo":
                        if (MainActivity.mSettings.contains("ENABLE_EXO_MULTIMEDIA_TUNNELING"))
                            information += getString(R.string.exo_multimedia_tunneling_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_EXO_MULTIMEDIA_TUNNELING", false) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_EXO_DROPPED_FRAMES_FREEZ"))
                            information += getString(R.string.exo_dropped_frames_freez_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_EXO_DROPPED_FRAMES_FREEZ", true) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_EXO_OPTIONS_OPTIMIZATION"))
                            information += getString(R.string.exo_options_optimization_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_EXO_OPTIONS_OPTIMIZATION", true) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_EXO_OOM_CHECK"))
                            information += getString(R.string.exo_oom_check_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_EXO_OOM_CHECK", true) + "; ";
                        break;
                    case "Media3":
                        if (MainActivity.mSettings.contains("MEDIA3_RENDER_MODE"))
                            information += getString(R.string.render_mode_pref_title) + ": " + MainActivity.mSettings.getString("MEDIA3_RENDER_MODE", getResources().getStringArray(R.array.media3_render_modes)[1]) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_MEDIA3_MULTIMEDIA_TUNNELING"))
                            information += getString(R.string.media3_multimedia_tunneling_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_MULTIMEDIA_TUNNELING", false) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_MEDIA3_OKHTTP"))
                            information += getString(R.string.media3_okHttp_pref_title) + ": " + MainActivity.mSettings.getString("ENABLE_MEDIA3_OKHTTP", "HTTP/1.1") + "; ";
                        if (MainActivity.mSettings.contains("MEDIA3_DNS_IP"))
                            information += getString(R.string.media3_dns_ip_pref_title) + ": " + MainActivity.mSettings.getString("MEDIA3_DNS_IP", "") + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_MEDIA3_DROPPED_FRAMES_FREEZ"))
                            information += getString(R.string.media3_dropped_frames_freez_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_DROPPED_FRAMES_FREEZ", true) + "; ";
                        if (MainActivity.mSettings.contains("ENABLE_MEDIA3_OOM_CHECK"))
                            information += getString(R.string.media3_oom_check_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_OOM_CHECK", true) + "; ";
                        break;
                    default:
                        break;
                }
            }
            if (MainActivity.mSettings.contains("AUTO_PLAYER"))
                information += getString(R.string.auto_player_pref_title) + ": " + MainActivity.mSettings.getBoolean("AUTO_PLAYER", false) + "; ";
            if (MainActivity.mSettings.contains("ENABLE_PLAYER_CHECK_FREEZ_SYSTEMS"))
                information += getString(R.string.player_check_freez_system_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_PLAYER_CHECK_FREEZ_SYSTEMS", true) + "; ";
            if (MainActivity.mSettings.contains("CHECK_FREEZ"))
                information += getString(R.string.check_freez_pref_title) + ": " + MainActivity.mSettings.getBoolean("CHECK_FREEZ", false) + "; ";
            if (MainActivity.mSettings.contains("ENABLE_PLAYER_RELOAD_SEEK"))
                information += getString(R.string.player_reload_seek_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true) + "; ";
            if (MainActivity.mSettings.contains("ENABLE_PLAYER_RESTORE_PAUSE"))
                information += getString(R.string.player_restore_pause_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RESTORE_PAUSE", true) + "; ";
            if (MainActivity.mSettings.contains("PLAYER_INIT_DELAY"))
                information += getString(R.string.player_init_delay_pref_title) + ": " + MainActivity.mSettings.getString("PLAYER_INIT_DELAY", "500") + "; ";
            if (MainActivity.mSettings.contains("DEVICE_TYPE_LIST"))
                information += getString(R.string.device_type_pref_title) + ": " + MainActivity.mSettings.getString("DEVICE_TYPE_LIST", "undefined") + "; ";
            if (MainActivity.mSettings.contains("AUTOSTART"))
                information += getString(R.string.autostart_pref_title) + ": " + MainActivity.mSettings.getBoolean("AUTOSTART", false) + "; ";
            if (MainActivity.mSettings.contains("AUTOUPDATE"))
                information += getString(R.string.autoupdate_pref_title) + ": " + MainActivity.mSettings.getBoolean("AUTOUPDATE", getString(R.string.enable_auto_update).equals("yes")) + "; ";
            if (MainActivity.mSettings.contains("ENABLE_ARESPROXY"))
                information += getString(R.string.aresproxy_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_ARESPROXY", false) + " ("+ getString(R.string.aresproxy_version) + ")\n";
            if (MainActivity.mSettings.contains("ENABLE_APP_SETTINGS_PASSWORD")) {
                information += (getString(R.string.app_settings_password_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_APP_SETTINGS_PASSWORD", false) + " (" + MainActivity.mSettings.getString("APP_SETTINGS_PASSWORD", getString(R.string.app_settings_password_default)) + ")\n");
            }
            if (MainActivity.mSettings.contains("ENABLE_DEBUG"))
                information += (getString(R.string.enable_debug_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_DEBUG", false) + "; ");
            // Demo mode is listed only when the settings screen keeps its switch.
            if (MainActivity.mSettings.contains("ENABLE_DEMO_MODE") && (getString(R.string.remove_demo_mode_from_settings).equals("no")))
                information += (getString(R.string.enable_demo_mode_pref_title) + ": " + MainActivity.mSettings.getBoolean("ENABLE_DEMO_MODE", false) + "; ");

            information += ("Web parameters: " + MainActivity.parameters + "; ");
            // Controller.version_int is printed as the API level next to the release name.
            information += ("Android: " + Build.VERSION.RELEASE + " (API level " + Controller.version_int + "); ");
            information += (getBuildInfo() + "; ");

            // The date is formatted day-month-year with the device's default locale.
            String sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            information += ("Date: " + sdf);

            ((ViewGroup)mNegativeButton.getParent()).removeView(mNegativeButton);
            ((ViewGroup)mTitle.getParent()).removeView(mTitle);

            // With the title and negative button removed, only the text and one button remain.
            mMessage.setText(information);
            mPositiveButton.setText(getString(R.string.alert_dialog_apply));
            mPositiveButton.requestFocus();

            mPositiveButton.setOnClickListener(v -> {
                dialog.cancel();
            });

            // The width is applied when the dialog shows, stretching its window to the full screen
            // width so the long text wraps across it.
            dialog.setOnShowListener(dialogInterface -> {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            });

            dialog.show();

            return false;
        }
    };

    /**
     * Creates a launcher shortcut whose intent names a fresh copy of the current settings file, so
     * the shortcut starts MainActivity with the settings as they are at this moment. The work runs
     * on a new single-thread executor, and UI calls are posted back to the main thread. With API
     * level 26 or above and pin support a ShortcutInfo pin request is sent; otherwise the legacy
     * install-shortcut broadcast is sent and an information dialog follows.
     */
    @SuppressLint("QueryPermissionsNeeded")
    private void createShortcut(String shortcutLabel) {
        Logs.d(MainActivity.logSettings, "SettingsFragment: createShortcut", "shortcutName=" + shortcutLabel);
        Context context = requireContext();
        // The settings copy is named "<label>_<UUID>", so every shortcut gets its own file, even
        // with equal labels. The pinned ShortcutInfo uses the same name as its id.
        String shortcutId = shortcutLabel + "_" + UUID.randomUUID().toString();

        // A new executor per call, running this one task, which shuts the executor down at its
        // end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The copy is written first, so the settings file already exists under shortcutId
            // before any shortcut pointing at it is requested.
            copySharedPreferences(shortcutId);

            int iconRes;
            boolean shortcutCreated = false;
            try {
                // The app's launcher icon resource; -99 marks that it could not be read, and both
                // paths then create the shortcut without an icon.
                iconRes = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                iconRes = -99;
            }
            // Собираем все параметры в Intent
            Intent shortcutIntent = new Intent(context, MainActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("shortcutPrefsName", shortcutId);

            // Proceed to add shortcut
            if (Controller.version_int >= Build.VERSION_CODES.O) {
                // requestPinShortcut only asks the launcher, which shows its own confirmation, so
                // shortcutCreated being true means the request was posted, not that the user
                // accepted it.
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                    Logs.d(MainActivity.logSettings, "SettingsFragment: createShortcut", "android >= 8.0, create shortcut");
                    // Предоставляем понятное имя и опциональную иконку для ярлыка
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                            .setShortLabel(shortcutLabel)
                            .setIntent(shortcutIntent);
                    if (iconRes != -99) {
                        builder.setIcon(Icon.createWithResource(context, iconRes));
                    }
                    ShortcutInfo pinShortcutInfo = builder.build();
                    // Запрашиваем закрепление ярлыка в главном потоке
                    new Handler(Looper.getMainLooper()).post(() -> {
                        shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                    });
                    shortcutCreated = true;
                } else {
                    Logs.d(MainActivity.logSettings, "SettingsFragment: createShortcut", "android >= 8.0, but shortcut manager is not supported");
                }
            }
            // Fallback for API levels below 26 or launchers without pin support. The broadcast
            // gives no answer, so the one-button information dialog follows whatever the outcome.
            if (!shortcutCreated) {
                Logs.d(MainActivity.logSettings, "SettingsFragment: createShortcut", "shortcutCreated="+shortcutCreated+", create shortcut with Intent");
                Intent targetIntent = new Intent(context, MainActivity.class);
                targetIntent.putExtra("shortcutPrefsName", shortcutId);

                Intent shortcutIntent2 = new Intent();
                shortcutIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
                shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);
                if (iconRes != -99) {
                    shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
                }
                shortcutIntent2.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                // The extras carry the MainActivity intent with the settings-file name, the label
                // and, when it was found, the icon resource.
                new Handler(Looper.getMainLooper()).post(() -> {
                        context.sendBroadcast(shortcutIntent2);
                });
                requireActivity().runOnUiThread(() -> {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    View customLayout = LayoutInflater.from(requireContext()).inflate(R.layout.custom_alert_dialog, null);
                    builder.setView(customLayout);
                    builder.setCancelable(false);

                    final AlertDialog dialog = builder.create();

                    TextView mTitle = customLayout.findViewById(R.id.dialog_title);
                    TextView mMessage = customLayout.findViewById(R.id.dialog_message);
                    Button mPositiveButton = customLayout.findViewById(R.id.positive_button);
                    Button mNegativeButton = customLayout.findViewById(R.id.negative_button);

                    ((ViewGroup)mNegativeButton.getParent()).removeView(mNegativeButton);

                    mTitle.setText(R.string.create_shortcut_pref_info_dialog_title);
                    mMessage.setText(R.string.create_shortcut_pref_info_dialog_status);
                    mPositiveButton.setText(R.string.permission_dialog_okay);
                    mPositiveButton.requestFocus();
                    mPositiveButton.setOnClickListener(v -> dialog.cancel());

                    dialog.show();
                });
            }
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Prunes and decorates the inflated screen according to string resources. Several removals
     * also store false for the matching key, so a feature hidden here stays off whatever was
     * stored before. It also fills the advanced-category fields, keeps only the stored player's
     * advanced category, wires the demo-mode dependencies, and finally sets summaries and
     * single-line editing for the entries left in the top-level categories.
     */
    private void changePrefs()
    {
        Logs.d(MainActivity.logSettings, "SettingsFragment: changePreferences", "start");

        PreferenceScreen mainScreen = getPreferenceScreen();

        // RENDER_MODE_LIST, CHECK_UPDATE_BUTTON, DEBUG_MAC and DEBUG_MAC_DEFAULT_BUTTON are
        // removed on every run; every other removal depends on a resource.
        PreferenceCategory portalCategory = findPreference("PORTAL_CATEGORY");
        PreferenceCategory playerCategory = findPreference("PLAYER_CATEGORY");
        PreferenceCategory deviceCategory = findPreference("DEVICE_CATEGORY");
        PreferenceCategory updateCategory = findPreference("UPDATE_CATEGORY");
        PreferenceCategory additionalSettingsCategory = findPreference("ADDITIONAL_SETTINGS_CATEGORY");
        // Looked up before any of them is removed; afterwards findPreference could no longer reach
        // them.
        ijkAdvancedCategory = findPreference("IJK_ADVANCED_CATEGORY");
        vlcAdvancedCategory = findPreference("VLC_ADVANCED_CATEGORY");
        exoAdvancedCategory = findPreference("EXO_ADVANCED_CATEGORY");
        media3AdvancedCategory = findPreference("MEDIA3_ADVANCED_CATEGORY");

        // summary кнопки вывода информации
        findPreference("ALL_INFORMATION_BUTTON").setSummary(findPreference("ALL_INFORMATION_BUTTON").getSummary());

        // Скрываем настройку режима рендера
        playerCategory.removePreference(findPreference("RENDER_MODE_LIST"));

        // Скрываем настройку "Проверить обновление"
        updateCategory.removePreference(findPreference("CHECK_UPDATE_BUTTON"));

        // Скрываем настройку "Изменить ориентацию"
        if (getString(R.string.interface_type).equals("STB"))
            additionalSettingsCategory.removePreference(findPreference("ENABLE_CHANGE_ORIENTATION"));

        // Убираем категорию "Дополнительные параметры IJK" если выбран другой плеер
        if (!(((ListPreference) findPreference("PLAYER_TYPE_LIST")).getValue().equals("IJK")))
            mainScreen.removePreference(ijkAdvancedCategory);

        // Убираем категорию "Дополнительные параметры VLC" если выбран другой плеер
        if (!(((ListPreference) findPreference("PLAYER_TYPE_LIST")).getValue().equals("VLC")))
            mainScreen.removePreference(vlcAdvancedCategory);

        // Убираем категорию "Дополнительные параметры Exo" если выбран другой плеер
        if (!(((ListPreference) findPreference("PLAYER_TYPE_LIST")).getValue().equals("Exo")))
            mainScreen.removePreference(exoAdvancedCategory);

        // Убираем категорию "Дополнительные параметры Media3" если выбран другой плеер
        if (!(((ListPreference) findPreference("PLAYER_TYPE_LIST")).getValue().equals("Media3")))
            mainScreen.removePreference(media3AdvancedCategory);

        // Убираем настройку автообновления
        if (!getString(R.string.enable_update).equalsIgnoreCase("yes")) {
            // Removing the category hides the switch, and storing false keeps a previously stored
            // true from leaving auto-update on.
            mainScreen.removePreference(findPreference("UPDATE_CATEGORY"));
            MainActivity.mSettings.edit().putBoolean("AUTOUPDATE", false).apply();
        }

        // Убираем настройку volumeCheckbox
        if (!getString(R.string.enable_volume_checkbox).equalsIgnoreCase("yes")) {
            additionalSettingsCategory.removePreference(findPreference("VOLUME_CHECKBOX"));
            MainActivity.mSettings.edit().putBoolean("VOLUME_CHECKBOX", false).apply();
        }

        // Убираем "Настройки устройства" и отключаем пароль настроек приложения
        if (getString(R.string.remove_device_settings).equalsIgnoreCase("yes")) {
            deviceCategory.removePreference(findPreference("DEVICE_SETTINGS_BUTTON"));
            // Removing the device-settings button also turns the settings password off, even
            // though the password entries may stay visible.
            MainActivity.mSettings.edit().putBoolean("ENABLE_APP_SETTINGS_PASSWORD", false).apply();
        }
        // Убираем "Пароль настроек приложения"
        if (getString(R.string.remove_app_settings_password).equalsIgnoreCase("yes")) {
            additionalSettingsCategory.removePreference(findPreference("APP_SETTINGS_PASSWORD"));
            additionalSettingsCategory.removePreference(findPreference("ENABLE_APP_SETTINGS_PASSWORD"));
            MainActivity.mSettings.edit().putBoolean("ENABLE_APP_SETTINGS_PASSWORD", false).apply();
        }
        // Убираем возможность редактирования адреса портала или добавляем лист мультипорталов
        if (!getString(R.string.enable_edit_portal_url).equalsIgnoreCase("yes")) {
            // Without URL editing the whole portal category is removed, list and buttons included.
            mainScreen.removePreference(findPreference("PORTAL_CATEGORY"));
        }
        else
        {
            // Multi-portal mode drops the free-text URL and fills the list now; single mode
            // removes the list and its update button.
            if (multiportal) {
                portalCategory.removePreference(findPreference("URL_PORTAL"));
                setMultiportalListEntries();
            } else {
                portalCategory.removePreference(findPreference("MULTI_PORTAL_URL_LIST"));
                portalCategory.removePreference(findPreference("MULTI_PORTAL_UPDATE_BUTTON"));
            }
        }
        // Убираем настройку AresProxy
        final Preference aresProxyPref = findPreference("ENABLE_ARESPROXY");
        if (!getString(R.string.enable_aresButton).equalsIgnoreCase("yes")) {
            additionalSettingsCategory.removePreference(aresProxyPref);
            MainActivity.mSettings.edit().putBoolean("ENABLE_ARESPROXY", false).apply();
        }
        else {
            // The version string is appended to whatever summary the XML gives.
            aresProxyPref.setSummary(aresProxyPref.getSummary() + " " + getString(R.string.aresproxy_version));
        }
        // Убираем возможность включения/выключения demo-режима
        if (getString(R.string.remove_demo_mode_from_settings).equalsIgnoreCase("yes")) {
            additionalSettingsCategory.removePreference(findPreference("ENABLE_DEMO_MODE"));
            MainActivity.mSettings.edit().putBoolean("ENABLE_DEMO_MODE", false).apply();
        }
        else { // добавляем зависимость от ENABLE_DEMO_MODE
            // With the demo switch kept, four top-level categories and every entry of the
            // additional category except the four listed depend on ENABLE_DEMO_MODE, so they are
            // disabled while it is off under the default disableDependentsState. This belongs only
            // in this branch: setting a dependency on a key no longer on the screen throws
            // IllegalStateException.
            portalCategory.setDependency("ENABLE_DEMO_MODE");
            playerCategory.setDependency("ENABLE_DEMO_MODE");
            deviceCategory.setDependency("ENABLE_DEMO_MODE");
            updateCategory.setDependency("ENABLE_DEMO_MODE");
            Preference pref;
            for (int i = 0; i < additionalSettingsCategory.getPreferenceCount(); i++) {
                pref = additionalSettingsCategory.getPreference(i);
                // The exempt entries stay usable with demo mode off. Every entry of this category
                // needs a key, or getKey() returns null and equals throws NullPointerException.
                if (pref.getKey().equals("ENABLE_DEMO_MODE") || pref.getKey().equals("APP_SETTINGS_PASSWORD") || pref.getKey().equals("DEBUG_MAC") || pref.getKey().equals("DEBUG_MAC_DEFAULT_BUTTON")) {
                    // эти настройки не зависят от demo-режима
                } else {
                    pref.setDependency("ENABLE_DEMO_MODE");
                }
            }
        }
        // Убираем настройку фокуса лаунчера
        if (getString(R.string.apk_type_launcher).equalsIgnoreCase("no")) { // не лаунчер
            additionalSettingsCategory.removePreference(Objects.requireNonNull(findPreference("ENABLE_LAUNCHER_FOCUS")));
        }

        // Убираем настройку "MAC-адрес устройства"
        Objects.requireNonNull(additionalSettingsCategory).removePreference(Objects.requireNonNull(findPreference("DEBUG_MAC")));
        // Убираем настройку дефолтного MAC-адреса
        Objects.requireNonNull(additionalSettingsCategory).removePreference(Objects.requireNonNull(findPreference("DEBUG_MAC_DEFAULT_BUTTON")));

        // Counted after all removals, so only entries still shown get summaries. Starting at 1
        // skips the first screen entry, as in onCreateView, and only direct children of each
        // category are visited.
        int prefCount = mainScreen.getPreferenceCount();
        Preference preference;
        Logs.d(MainActivity.logSettings, "SettingsFragment: changePreferences", "prefCount = " + prefCount);
        for (int i = 1; i < prefCount; i++) {
            if (mainScreen.getPreference(i) instanceof PreferenceCategory) {
                PreferenceCategory prefCategory = (PreferenceCategory) mainScreen.getPreference(i);
                for (int j = 0; j < prefCategory.getPreferenceCount(); j++) {
                    preference = prefCategory.getPreference(j);
                    // updatePrefSummary leaves keys alone that are neither list nor text
                    // preferences.
                    updatePrefSummary(preference.getKey());
                    if (prefCategory.getPreference(j) instanceof EditTextPreference) {
                        EditTextPreference editTextPreference = (EditTextPreference) prefCategory.getPreference(j);
                        // Keeps the edit dialog's field on one line, so no line break can be typed
                        // into the stored text.
                        editTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                            @Override
                            public void onBindEditText(EditText editText) {
                                editText.setSingleLine(true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Converts the integer indexes stored by the app into the string values the list preferences
     * display: PLAYER_TYPE_LIST becomes player_names at PLAYER_TYPE, and DEVICE_TYPE_LIST becomes
     * device_types at DEVICE_TYPE. Example: PLAYER_TYPE 2 stores the third name of player_names.
     * An index outside its array throws ArrayIndexOutOfBoundsException.
     */
    private void initDataPrefs() {
        Logs.d(MainActivity.logSettings, "SettingsFragment: initDataPrefs", "start");

        // Opens the preferences file itself if MainActivity has not done so yet; without a
        // context, nothing below runs.
        if (MainActivity.mSettings == null) {
            if (getContext() != null) {
                MainActivity.mSettings = getContext().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            }
        }
        if (MainActivity.mSettings != null) {
            // With no PLAYER_TYPE stored, the index comes from the fragment argument, or 6 when
            // there were no arguments.
            if (!MainActivity.mSettings.contains("PLAYER_TYPE"))
                MainActivity.mSettings.edit().putString("PLAYER_TYPE_LIST", (getResources().getStringArray(R.array.player_names))[player_type]).apply();
            else
                MainActivity.mSettings.edit().putString("PLAYER_TYPE_LIST", (getResources().getStringArray(R.array.player_names))[MainActivity.mSettings.getInt("PLAYER_TYPE", 0)]).apply();

            MainActivity.mSettings.edit().putString("DEVICE_TYPE_LIST", (getResources().getStringArray(R.array.device_types))[MainActivity.mSettings.getInt("DEVICE_TYPE", 0)]).apply();

            // On devices that Controller.isDeviceMatch accepts for the given name, tunneling
            // defaults to on for both players; a value already stored is left as it is.
            if (!MainActivity.mSettings.contains("ENABLE_MEDIA3_MULTIMEDIA_TUNNELING") && Controller.isDeviceMatch("TCL"))
                MainActivity.mSettings.edit().putBoolean("ENABLE_MEDIA3_MULTIMEDIA_TUNNELING", true).apply();
            if (!MainActivity.mSettings.contains("ENABLE_EXO_MULTIMEDIA_TUNNELING") && Controller.isDeviceMatch("TCL"))
                MainActivity.mSettings.edit().putBoolean("ENABLE_EXO_MULTIMEDIA_TUNNELING", true).apply();
        }
    }

    /**
     * Returns the position of a URL among the list's entry values, with an empty argument meaning
     * the list's current value. Example: values u0, u1, u2 and the argument u1 give 1. A URL not
     * present, or a list with no value, gives MULTI_PORTAL_DEFAULT (0 if unset) instead of -1, so
     * callers always get an index, though not always one within the list.
     */
    private int getIndexOfMultiportalList(String value) {
        int index;

        if (value.isEmpty()) {
            value = ((ListPreference) findPreference("MULTI_PORTAL_URL_LIST")).getValue();
        }
        // findIndexOfValue gives -1 for a null value or one not among the entry values.
        index = ((ListPreference) Objects.requireNonNull(findPreference("MULTI_PORTAL_URL_LIST"))).findIndexOfValue(value);
        Logs.d(MainActivity.logSettings, "SettingsFragment: getIndexOfMultiportalList", "value="+value+", index="+index);

        if (index == -1) { // Если url не найден в списке
            // Получаем default-значение и возвращаем индекс default-портала
            index = MainActivity.mSettings.getInt("MULTI_PORTAL_DEFAULT", 0);
            return index;
        }
        else return index;
    }

    /**
     * Appends the current value to a preference's summary while keeping its base text: everything
     * from the first occurrence of the additional_summary_current marker onward is replaced.
     * Example: base "Portal", marker "Current:" and text "x" give "PortalCurrent: x"; a later call
     * with "y" cuts at the marker and gives "PortalCurrent: y". List preferences show their entry
     * label rather than the stored value.
     */
    private void updatePrefSummary(String pref_key) {
        Logs.d(MainActivity.logSettings, "SettingsFragment: updatePrefSummary", "pref_key = " + pref_key);
        String summaryCurrent = getString(R.string.additional_summary_current);
        String summary;
        ListPreference listPref;
        if (findPreference(pref_key) instanceof EditTextPreference) {
            EditTextPreference editTextPref = findPreference(pref_key);
            // The preference needs a summary set, since toString is called on it directly.
            summary = editTextPref.getSummary().toString();
            if (summary.contains(summaryCurrent))
                editTextPref.setSummary(summary.substring(0, summary.indexOf(summaryCurrent)) + summaryCurrent + " " + editTextPref.getText());
            else editTextPref.setSummary(summary + summaryCurrent + " " + editTextPref.getText());
        }
        else if (findPreference(pref_key) instanceof ListPreference) {
            listPref = findPreference(pref_key);
            summary = listPref.getSummary().toString();
            if (summary.contains(summaryCurrent))
                listPref.setSummary(summary.substring(0, summary.indexOf(summaryCurrent)) + summaryCurrent + " " + listPref.getEntry());
            else listPref.setSummary(summary + summaryCurrent + " " + listPref.getEntry());
            Logs.d(MainActivity.logSettings, "SettingsFragment: updatePrefSummary", "listPref.getEntry() = " + listPref.getEntry() + ", summary: " + listPref.getSummary());
        }
    }

    /**
     * Produces "Build: v<versionName>, <kind>, <player_type>, <interface_type>", where kind is
     * market for interface_type auto, stb when the apk is not a launcher, and launcher otherwise.
     * For interface_type STB, "Multicast" is appended with no separator.
     */
    private String getBuildInfo() {
        String result = "Build: ";
        String version_name;
        try {
            version_name = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; the checked exception is rethrown as an
            // unchecked one.
            throw new RuntimeException(e);
        }
        result += "v" + version_name + ", ";

        if (getString(R.string.interface_type).equals("auto"))
            result += "market, ";
        else if (getString(R.string.apk_type_launcher).equalsIgnoreCase("no"))
            result += "stb, ";
        else result += "launcher, ";

        result += (getString(R.string.player_type) + ", ");
        result += getString(R.string.interface_type);
        if (getString(R.string.interface_type).equals("STB"))
            result += "Multicast";

        return result;
    }

    /**
     * Copies every String, int, boolean, float and long entry of mSettings into the file named
     * shortcutPrefsName. apply() makes the values visible in memory at once and writes the file in
     * the background.
     */
    private void copySharedPreferences(String shortcutPrefsName) {
        // Открыть текущие настройки и новый файл для записи
        SharedPreferences currentPrefs = MainActivity.mSettings;
        // The file name is the shortcut id, whose random UUID part makes it a file not used
        // before.
        SharedPreferences newPrefs = requireContext().getSharedPreferences(shortcutPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = newPrefs.edit();

        // Перебор всех настроек в текущих настройках
        Map<String, ?> allEntries = currentPrefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            // Сохранение значения в новый файл
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
        }
        // Применить изменения
        editor.apply();
    }

}
