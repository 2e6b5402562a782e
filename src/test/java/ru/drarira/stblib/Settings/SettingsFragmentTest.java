/*
 * Drives the settings list row by row and checks what it shows and what it stores in
 * MainActivity.mSettings. It covers which categories this build shows, how the player choice swaps
 * the advanced categories, and the edit-text, portal, information, demo, freeze, autostart and
 * device-settings rows. It also checks that pinned shortcuts start the app on a copy of the
 * settings. Rows are looked up by their preference key through SettingsTestSupport. Each test
 * starts from the first opening, with the portal list already loaded from the vendor server.
 */
package ru.drarira.stblib.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends SettingsTestSupport {
    /**
     * One advanced category for each player that has one. The player tests check that exactly the
     * chosen player's category is on screen.
     */
    private static final String[] ADVANCED = {"IJK_ADVANCED_CATEGORY", "VLC_ADVANCED_CATEGORY", "EXO_ADVANCED_CATEGORY", "MEDIA3_ADVANCED_CATEGORY"};

    @Test
    public void showsThisBuildsCategoriesAndSettings() {
        // Rows this build shows. row returns null for any key with no view, so both loops name the
        // key in the failure message.
        for (String key : new String[]{"ALL_INFORMATION_BUTTON", "PORTAL_CATEGORY", "PLAYER_CATEGORY", "IJK_ADVANCED_CATEGORY",
                "DEVICE_CATEGORY", "ADDITIONAL_SETTINGS_CATEGORY", "MULTI_PORTAL_URL_LIST", "ENABLE_DEMO_MODE", "BTN_SAVE_AND_EXIT"})
            assertNotNull(key, row(key));
        // Hidden by this build's flags, or always.
        for (String key : new String[]{"UPDATE_CATEGORY", "VLC_ADVANCED_CATEGORY", "URL_PORTAL", "VOLUME_CHECKBOX", "ENABLE_ARESPROXY",
                "APP_SETTINGS_PASSWORD", "ENABLE_LAUNCHER_FOCUS", "ENABLE_CHANGE_ORIENTATION", "DEBUG_MAC", "RENDER_MODE_LIST"})
            assertNull(key, row(key));
        SharedPreferences settings = MainActivity.mSettings;
        // These reads default to true, so false only comes back if false is actually stored, even
        // though both rows are hidden.
        assertFalse(settings.getBoolean("AUTOUPDATE", true));
        assertFalse(settings.getBoolean("ENABLE_ARESPROXY", true));
        // The first opening takes the build's player and the portal list's default portal.
        assertEquals("Player|The engine that plays the channels. Current: IJK|", rowText("PLAYER_TYPE_LIST"));
        assertEquals("Portal|Local Portal One|", rowText("MULTI_PORTAL_URL_LIST"));
        // Taking the default portal also writes its address to URL_PORTAL.
        assertEquals("http://portal-one.localhost/", settings.getString("URL_PORTAL", null));
        // The default false means this passes only if the first opening stored true.
        assertTrue(settings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", false));
    }

    @Test
    public void choosingAPlayerShowsOnlyItsCategoryAndStoresIt() {
        // Each case is a name from player_names and the one category it should show. Native shows
        // none, and IJK comes last so the list ends on the build's player.
        String[][] cases = {{"VLC", "VLC_ADVANCED_CATEGORY"}, {"Exo", "EXO_ADVANCED_CATEGORY"}, {"Media3", "MEDIA3_ADVANCED_CATEGORY"},
                {"Native", null}, {"IJK", "IJK_ADVANCED_CATEGORY"}};
        List<String> names = List.of(activity.getResources().getStringArray(R.array.player_names));
        for (String[] c : cases) {
            choose("PLAYER_TYPE_LIST", c[0]);
            // PLAYER_TYPE holds the chosen name's position in player_names, not the name itself.
            assertEquals(names.indexOf(c[0]), MainActivity.mSettings.getInt("PLAYER_TYPE", -1));
            for (String category : ADVANCED)
                assertEquals(c[0] + " " + category, category.equals(c[1]), row(category) != null);
        }
        // A category shown again sits in its place, before the save row, with its values' summaries.
        choose("PLAYER_TYPE_LIST", "Media3");
        // Positions are compared among the children of the list that holds the category's row.
        ViewGroup list = (ViewGroup) row("MEDIA3_ADVANCED_CATEGORY").getParent();
        assertTrue(list.indexOfChild(row("MEDIA3_ADVANCED_CATEGORY")) < list.indexOfChild(row("DEVICE_CATEGORY")));
        // rowText ends with the summary, so this checks that the re-shown category's render-mode
        // row carries its current value.
        assertTrue(rowText("MEDIA3_RENDER_MODE").endsWith("Current: Hardware|"));
    }

    @Test
    public void editTextDialogStoresItsText() {
        // MEDIA3_DNS_IP sits under the Media3 category, so that player must be chosen before its
        // row exists.
        choose("PLAYER_TYPE_LIST", "Media3");
        click("MEDIA3_DNS_IP");
        AlertDialog edit = dialog();
        // The dialog's custom view is the text field itself.
        EditText field = (EditText) shadowOf(edit).getView();
        assertEquals("", field.getText().toString());
        field.setText("192.0.2.53");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is run so work posted by the positive button finishes before the stored
        // value and summary are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("192.0.2.53", MainActivity.mSettings.getString("MEDIA3_DNS_IP", null));
        assertTrue(rowText("MEDIA3_DNS_IP").endsWith("Current: 192.0.2.53|"));
    }

    @Test
    public void choosingAPortalAndResettingToTheDefaultOne() throws Exception {
        // Choosing a portal by name writes that portal's address to URL_PORTAL right away.
        choose("MULTI_PORTAL_URL_LIST", "Local Portal Two");
        assertEquals("http://portal-two.localhost/", MainActivity.mSettings.getString("URL_PORTAL", null));
        // The old portal is kept for "no" on leaving.
        assertEquals("http://portal-one.localhost/", SettingsActivity.oldSettings.getString("URL_PORTAL", null));

        click("PORTAL_DEFAULT_BUTTON");
        AlertDialog reset = dialog();
        // The message names the default portal that reset will go back to.
        assertEquals("Reset to the default portal?", text(reset, R.id.dialog_title));
        assertEquals("The portal will be set back to Local Portal One", text(reset, R.id.dialog_message));
        reset.findViewById(R.id.positive_button).performClick();
        assertEquals("http://portal-one.localhost/", MainActivity.mSettings.getString("URL_PORTAL", null));

        // No config server answering: the list stays empty, and yes leaves the portal as it is.
        MainActivity.mSettings.edit().remove("MULTI_PORTAL_URL0").commit();
        // Both the main and the reserve config path now answer 503.
        vendor.server.fail(503, "/android/", "/android/reserve/");
        // A new SettingsActivity is built so the portal list is loaded again under the failing
        // server.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String portal = MainActivity.mSettings.getString("URL_PORTAL", null);
        // The reset button becomes enabled even though the list stays empty, so it is waited on
        // before the click.
        waitFor(() -> row("PORTAL_DEFAULT_BUTTON").isEnabled());
        click("PORTAL_DEFAULT_BUTTON");
        dialog().findViewById(R.id.positive_button).performClick();
        assertEquals(portal, MainActivity.mSettings.getString("URL_PORTAL", null));
        // Yes in this case neither changes the portal nor closes the screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void allInformationShowsTheSettingsAndTheBuild() {
        click("ALL_INFORMATION_BUTTON");
        String info = text(dialog(), R.id.dialog_message);
        // The information text opens with the current portal address and player name, in that
        // order, each ending with "; ".
        assertTrue(info, info.startsWith("Portal address: http://portal-one.localhost/; Player: IJK; "));
        // The build part is matched as one fixed string for this build's configuration.
        assertTrue(info, info.contains("Build: v1.268.1-legacy, stb, IJK, STBMulticast; "));
    }

    @Test
    public void demoModeTellsAndLocksTheOtherSettings() {
        // Turning demo mode on shows an explanation dialog and stores true at once.
        click("ENABLE_DEMO_MODE");
        AlertDialog demo = dialog();
        assertEquals(string(R.string.enable_demo_mode_pref_title), text(demo, R.id.dialog_title));
        assertEquals(string(R.string.enable_demo_mode_dialog_summary), text(demo, R.id.dialog_message));
        assertTrue(MainActivity.mSettings.getBoolean("ENABLE_DEMO_MODE", false));
        // Other rows are disabled, but the information row stays usable.
        assertFalse(row("PLAYER_TYPE_LIST").isEnabled());
        assertFalse(row("ENABLE_DEBUG").isEnabled());
        assertTrue(row("ALL_INFORMATION_BUTTON").isEnabled());
        click("PLAYER_TYPE_LIST");
        // A disabled row opens no dialog, so the latest dialog is still the demo one.
        assertSame(demo, dialog());

        // A second click turns demo mode off and enables the rows again.
        click("ENABLE_DEMO_MODE");
        assertTrue(row("PLAYER_TYPE_LIST").isEnabled());
    }

    @Test
    public void checkFreezeTellsOnlyWhenTurnedOn() {
        click("CHECK_FREEZ");
        AlertDialog told = dialog();
        assertEquals(string(R.string.enable_check_freez_dialog_summary), text(told, R.id.dialog_message));
        // The row's second child is its switch, which shows the new state.
        assertTrue(((Switch) ((ViewGroup) row("CHECK_FREEZ")).getChildAt(1)).isChecked());
        click("CHECK_FREEZ");
        assertFalse(MainActivity.mSettings.getBoolean("CHECK_FREEZ", true));
        // Turning the switch off stores false but opens no new dialog.
        assertSame(told, dialog());
    }

    @Test
    public void deviceSettingsOpensTheSystemSettings() {
        click("DEVICE_SETTINGS_BUTTON");
        // The button starts the system's settings screen by its action, with no component named.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autostartWithoutOverlayPermissionAsksAndStaysOff() {
        // Until ShadowSettings.setCanDrawOverlays(true) below, the overlay permission is not
        // granted. The click therefore only shows the permission dialog, and the switch and the
        // stored value stay off.
        click("AUTOSTART");
        assertEquals(string(R.string.permission_dialog_system_aler_window), text(dialog(), R.id.dialog_message));
        assertFalse(MainActivity.mSettings.getBoolean("AUTOSTART", true));
        assertFalse(((Switch) ((ViewGroup) row("AUTOSTART")).getChildAt(1)).isChecked());

        // With the permission granted, the same click stores true with no dialog step.
        ShadowSettings.setCanDrawOverlays(true);
        click("AUTOSTART");
        assertTrue(MainActivity.mSettings.getBoolean("AUTOSTART", false));
    }

    @Test
    public void shortcutStartsTheAppOnACopyOfTheSettings() throws Exception {
        // This is the first pin, so one shortcut is expected.
        ShortcutInfo pinned = pinShortcut("Kids", 1);
        assertEquals("Kids", pinned.getShortLabel().toString());
        Intent intent = pinned.getIntent();
        // The extra names the SharedPreferences file that holds the copy; its name starts with the
        // label and an underscore.
        String copy = intent.getStringExtra("shortcutPrefsName");
        assertTrue(copy, copy.startsWith("Kids_"));
        // This change is made after pinning, so it must not reach the copy.
        MainActivity.mSettings.edit().putString("URL_PORTAL", "http://changed.localhost/").commit();

        // MainActivity is started with the shortcut's intent, as the launcher would.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The portal comes from the copy, so the change made above is not seen.
        assertEquals("http://portal-one.localhost/", MainActivity._portal_url);
        // mSettings is replaced by the copy's preferences. The same instance comes back for the
        // same file name, so assertSame holds.
        assertSame(activity.getSharedPreferences(copy, 0), MainActivity.mSettings);

        // A second shortcut of the same name is one more, on its own copy; an emptied name gives the app's.
        assertTrue(pinShortcut("Kids", 2).getIntent().getStringExtra("shortcutPrefsName").startsWith("Kids_"));
        // An empty name makes the label fall back to the app's name.
        assertEquals(string(R.string.app_name), pinShortcut("", 3).getShortLabel().toString());
    }

    /** Creates a shortcut named name with the settings' button; returns it, the count-th one pinned. */
    private ShortcutInfo pinShortcut(String name, int count) throws Exception {
        // Pinned shortcuts are read from the system service, so the new one can be found by
        // comparison.
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // The list before the click lets the new shortcut be picked out afterwards.
        List<ShortcutInfo> before = shortcuts.getPinnedShortcuts();
        click("CREATE_SHORTCUT_BUTTON");
        AlertDialog dialog = dialog();
        // The name field is the view right after the dialog's title in the title's parent.
        ViewGroup box = (ViewGroup) dialog.findViewById(R.id.dialog_title).getParent();
        ((EditText) box.getChildAt(box.indexOfChild(dialog.findViewById(R.id.dialog_title)) + 1)).setText(name);
        dialog.findViewById(R.id.positive_button).performClick();
        // Pinning completes on a later turn of the looper. count is the total expected, so calls
        // must pass 1, 2, 3 in order.
        waitFor(() -> shortcuts.getPinnedShortcuts().size() == count);
        // The new shortcut is the one absent from the earlier list. get() throws if there is none.
        return shortcuts.getPinnedShortcuts().stream().filter(s -> !before.contains(s)).findFirst().get();
    }
}
