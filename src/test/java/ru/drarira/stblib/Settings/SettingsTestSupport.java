/*
 * Base class for the settings tests. For each test the rule runs a vendor server, MainActivity is
 * set up, and then a SettingsActivity is set up whose portal list has been filled. The helpers
 * find rows by the preference key each row view carries as its tag. After each action they run the
 * main looper so posted work finishes. They read dialogs through Robolectric's record of the
 * latest one.
 */
package ru.drarira.stblib.Settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import androidx.preference.ListPreference;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;
import ru.drarira.stblib.VendorServerRule;

/** Starts the app as a new user does, then its settings screen; drives the screen through its rows and dialogs. */
abstract class SettingsTestSupport {
    @Rule public VendorServerRule vendor = new VendorServerRule();
    /**
     * The controller is kept so tests can drive later lifecycle steps, such as pause.
     */
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;

    @Before
    public void openSettings() throws Exception {
        // MainActivity is set up before the settings screen, which reads and writes
        // MainActivity.mSettings.
        Robolectric.buildActivity(MainActivity.class).setup();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // On the first opening the portal list comes from the config server.
        waitFor(() -> ((ListPreference) fragment().findPreference("MULTI_PORTAL_URL_LIST")).getEntry() != null);
    }

    /**
     * Polls for up to 10 seconds of real time. Each round advances the main looper by 500 ms of
     * scheduled time and sleeps 20 ms so background work can progress. The final check passes a
     * condition met at the deadline and otherwise fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    SettingsFragment fragment() {
        // The fragment is found through the platform FragmentManager, in the frame the activity
        // puts it in.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.SettingsFrameLayout);
    }

    View row(String key) {
        // Idling first lets pending list updates reach the views before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // The search is by tag, so a hidden or missing row gives null, which the tests rely on.
        return activity.findViewById(R.id.SettingsFrameLayout).findViewWithTag(key);
    }

    void click(String key) {
        row(key).performClick();
        // Idling after the click runs whatever it posted, such as dialogs and stored values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a row: its title, then its summary. */
    String rowText(String key) {
        // For example, the portal row gives "Portal|Local Portal One|".
        StringBuilder text = new StringBuilder();
        collect(row(key), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // The search is depth-first in child order. A TextView, including its subclasses, adds its
        // text and a '|' and is not searched further.
        if (view instanceof TextView)
            text.append(((TextView) view).getText()).append('|');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Picks an entry in the single-choice dialog of a list row. */
    void choose(String key, String entry) {
        click(key);
        ShadowAlertDialog list = shadowOf(dialog());
        // The item is picked by the entry's position among the dialog's item labels.
        list.clickOnItem(Arrays.asList(list.getItems()).indexOf(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // If an action opened no dialog this is still the earlier one, which tests check with
        // assertSame.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(AlertDialog dialog, int id) {
        // The view with this id must be a TextView in that dialog, or the cast fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    String string(int id) {
        return activity.getString(id);
    }
}
