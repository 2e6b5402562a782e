/*
 * Checks the three ways of leaving the settings screen. With nothing changed it just finishes.
 * With changes and the answer no, it puts back the values the screen opened with. Saving with yes
 * stores the changes and restarts MainActivity on a cleared task. Each test starts from
 * SettingsTestSupport's openSettings, so the screen is already open over a set-up MainActivity and
 * its portal list is loaded.
 */
package ru.drarira.stblib.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends SettingsTestSupport {
    @Test
    public void leavingUnchangedJustCloses() {
        // The static _scene reads Settings while this screen is open. Pausing the controller below
        // turns it back to Web.
        assertEquals(MainActivity.SceneW.Settings, MainActivity._scene);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Nothing was changed, so back finishes at once without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause();
        assertEquals(MainActivity.SceneW.Web, MainActivity._scene);
    }

    @Test
    public void leavingWithChangesAndNoRestoresTheOldValues() {
        // Four kinds of change: a switch, a list that also stores an index (TV gives DEVICE_TYPE
        // 1), the player, and a switch that exists only once that player's category is shown.
        click("CHECK_FREEZ");
        choose("DEVICE_TYPE_LIST", "TV");
        assertEquals(1, MainActivity.mSettings.getInt("DEVICE_TYPE", -1));
        // An option of the category that the new player shows.
        choose("PLAYER_TYPE_LIST", "VLC");
        click("ENABLE_VLC_BUFFER_FREEZ");
        assertFalse(MainActivity.mSettings.getBoolean("ENABLE_VLC_BUFFER_FREEZ", true));

        // With changes pending, back opens the apply dialog rather than only finishing.
        activity.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals(string(R.string.alert_dialog_apply_settings_title), text(ask, R.id.dialog_title));
        // No undoes each change above: CHECK_FREEZ is off again, the device is STB with index 0,
        // the player is IJK, and the VLC switch is back on.
        ask.findViewById(R.id.negative_button).performClick();
        assertFalse(MainActivity.mSettings.getBoolean("CHECK_FREEZ", true));
        assertEquals(0, MainActivity.mSettings.getInt("DEVICE_TYPE", -1));
        assertEquals("STB", MainActivity.mSettings.getString("DEVICE_TYPE_LIST", null));
        assertEquals("IJK", MainActivity.mSettings.getString("PLAYER_TYPE_LIST", null));
        assertTrue(MainActivity.mSettings.getBoolean("ENABLE_VLC_BUFFER_FREEZ", false));
        // A toast reports that nothing was saved, and the screen still closes.
        assertEquals(string(R.string.settings_notsaved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAndExitWithChangesAndYesRestartsTheApp() {
        click("CHECK_FREEZ");
        // The save button asks before storing, so the change is only kept after yes.
        click("BTN_SAVE_AND_EXIT");
        dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(MainActivity.mSettings.getBoolean("CHECK_FREEZ", false));
        assertEquals(string(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the restarted MainActivity begin a new task instead of
        // stacking on the old activities.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
