/*
 * Tests of MainActivity.DownloadFileFromURL filling the MULTI_PORTAL settings from the local
 * vendor server. setUp starts MainActivity, which sets up mSettings, then clears it.
 * updatePortalList runs the task and polls the main looper until onPostExecuteEnd turns true,
 * failing after 10 s. The tests then check the stored portals when the main address works, when
 * only the reserve answers, and when both fail.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileFromURLTest {
    @Rule public VendorServerRule vendor = new VendorServerRule();

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.mSettings.edit().clear().commit();
    }

    /** Runs the download as SettingsFragment's "update the portal list" starts it, until onPostExecuteEnd. */
    private static void updatePortalList() throws InterruptedException {
        // Reset so that a flag left by an earlier run can't end the wait early.
        MainActivity.onPostExecuteEnd = false;
        // Index 1 of the stored list is the second portal. The count is 3 and the default is index
        // 0.
        new MainActivity.DownloadFileFromURL().execute("1", MainActivity.url_update_config + "?target=multiportal", "multi");
        long end = System.currentTimeMillis() + 10000;
        while (!MainActivity.onPostExecuteEnd && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("onPostExecuteEnd", MainActivity.onPostExecuteEnd);
    }

    @Test
    public void fillsPortalListFromConfigServer() throws Exception {
        updatePortalList();
        assertEquals(3, MainActivity.mSettings.getInt("MULTI_PORTAL_COUNT", 0));
        assertEquals(0, MainActivity.mSettings.getInt("MULTI_PORTAL_DEFAULT", -1));
        assertEquals("Local Portal Two", MainActivity.mSettings.getString("MULTI_PORTAL_NAME1", null));
        assertEquals("http://portal-two.localhost/", MainActivity.mSettings.getString("MULTI_PORTAL_URL1", null));
        assertEquals("http://update.vendor.example/android/", MainActivity.mSettings.getString("MULTI_PORTAL_CONFIG1", null));
    }

    @Test
    public void failingMainAddressUsesReserve() throws Exception {
        // With the main address answering 503, the list is expected from the reserve, where the
        // third portal carries this name.
        vendor.server.fail(503, "/android/");
        updatePortalList();
        assertEquals("Local Portal Three", MainActivity.mSettings.getString("MULTI_PORTAL_NAME2", null));
    }

    @Test
    public void bothAddressesFailingStillEndTheWait() throws Exception {
        // With both addresses failing, nothing is stored, yet updatePortalList still sees
        // onPostExecuteEnd set.
        vendor.server.fail(503, "/android/", "/android/reserve/");
        updatePortalList();
        assertFalse(MainActivity.mSettings.contains("MULTI_PORTAL_COUNT"));
    }
}
