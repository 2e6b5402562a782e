/*
 * Robolectric tests of AppLogReader against a local vendor server and a logcat stub that reads the
 * LOGCAT file. Each test appends lines to that file, starts MainActivity with debugging on, and
 * runs the main looper until the server's log file for the MAC, or a new dialog, shows the
 * expected result. setUp resets the private static lastLineOldLog and empties the file. tearDown
 * cancels any static timer. Together they keep AppLogReader's static state from carrying over
 * between tests.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLogReaderTest {
    // The file stubs/bin/logcat reads (surefire puts stubs/bin on PATH).
    private static final File LOGCAT = new File(System.getenv().getOrDefault("LOGCAT_FILE", "target/logcat.txt"));
    /**
     * Stored as the HW setting. The server keeps the uploaded log under this value, and the
     * dialogs print it.
     */
    private static final String MAC = "00:1A:2B:3C:4D:5E";
    @Rule public VendorServerRule vendor = new VendorServerRule();

    @Before
    public void setUp() throws Exception {
        // The private static is reset by reflection to a marker. With it, the first cleanLog of
        // each test returns the whole file, as cleanLogSkipsLinesAlreadySent expects.
        Field last = AppLogReader.class.getDeclaredField("lastLineOldLog");
        last.setAccessible(true);
        last.set(null, "lastLineOldLog");
        LOGCAT.getParentFile().mkdirs();
        Files.writeString(LOGCAT.toPath(), "");
    }

    @After
    public void tearDown() throws Exception {
        Field timer = AppLogReader.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // cancelTimer is called only when a timer exists.
        if (timer.get(null) != null)
            AppLogReader.cancelTimer();
    }

    private static void log(String lines) throws Exception {
        // Appending lets lines build up the way real logcat output does.
        Files.writeString(LOGCAT.toPath(), lines, StandardOpenOption.APPEND);
    }

    /** Starts MainActivity with ENABLE_DEBUG on, as a user with debugging switched on does. */
    private static void startWithDebug() {
        // The file is cleared first so that settings from an earlier test don't carry over. A
        // password is set so that a test can check it is never uploaded.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .clear().putBoolean("ENABLE_DEBUG", true).putString("HW", MAC)
                .putBoolean("ENABLE_APP_SETTINGS_PASSWORD", true).putString("APP_SETTINGS_PASSWORD", "2468").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper (the timer posts there) until done holds, for up to 10 s. */
    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is real time. Each round runs the tasks posted to the looper, then sleeps
        // so that upload threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The text of the first dialog shown after `old`. */
    private static String nextDialogText(Dialog old) throws InterruptedException {
        // A dialog counts only when it differs from old. Passing null accepts the first dialog
        // shown.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != old);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    private String serverLog() {
        try {
            // A missing file means nothing has been uploaded yet, so it reads as empty.
            File file = vendor.server.logFile(MAC);
            return file.isFile() ? Files.readString(file.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void debugOnSendsCheckInfoAndLogLinesOnce() throws Exception {
        log("--------- beginning of main\n12-16 10:00:00.001  100  100 I Test: first\n"
                + "12-16 10:00:00.002  100  100 I Test: second\n");
        startWithDebug();
        // The first dialog reports the check with code 200.
        assertEquals("MAC: " + MAC + "\nCODE: 200", nextDialogText(null));
        // An empty LOGCAT file shows that the stub's logcat -c ran after the lines were sent.
        waitUntil("sent lines cleared by logcat -c", () -> serverLog().contains("second") && LOGCAT.length() == 0);
        log("12-16 10:00:01.000  100  100 I Test: third\n");
        waitUntil("third line sent", () -> serverLog().contains("third"));
        String sent = serverLog();
        assertTrue(sent, sent.startsWith("--------- info\n"));
        assertTrue(sent, sent.contains("Build: v" + BuildConfig.VERSION_NAME));
        // Whether the settings have a password, not the password.
        assertTrue(sent, sent.contains(RuntimeEnvironment.getApplication().getString(R.string.app_settings_password_pref_title) + ": true\n"));
        assertFalse(sent, sent.contains("2468"));
        // With limit -1, split keeps trailing empty parts, so the number of parts minus one counts
        // the occurrences. Exactly one means the line was not sent twice.
        assertEquals(1, sent.split("Test: first", -1).length - 1);
        assertEquals(1, sent.split("Test: second", -1).length - 1);
        assertTrue(sent, sent.indexOf("Test: second") < sent.indexOf("Test: third"));
    }

    @Test
    public void linesOfAFailedUploadAreSentAgainAndALostServerIsToldOnce() throws Exception {
        log("12-16 10:00:00.001  100  100 I Test: first\n");
        startWithDebug();
        waitUntil("first line sent and cleared", () -> serverLog().contains("first") && LOGCAT.length() == 0);
        // The server is told to answer 500, which the uploader logs as "code - 500".
        vendor.server.fail(500, "/");
        log("12-16 10:00:01.000  100  100 I Test: second\n");
        waitUntil("a failed upload", () -> ShadowLog.getLogsForTag("AppLogReader: uploadLogcat()").stream()
                .anyMatch(line -> line.msg.endsWith("code - 500")));
        vendor.server.fail(500);
        // The line of the failed upload must still arrive later, and the file is cleared only
        // after that.
        waitUntil("second line sent after all and cleared", () -> serverLog().contains("second") && LOGCAT.length() == 0);

        // With the server stopped, the connection is refused, which the dialog shows as code 9999.
        vendor.server.stop();
        log("12-16 10:00:02.000  100  100 I Test: third\n");
        // Kept so that only a dialog shown after this point counts.
        Dialog ok = ShadowDialog.getLatestDialog();
        assertEquals("MAC: " + MAC + "\nCODE: 9999\nMESSAGE: Connection refused", nextDialogText(ok));
        Dialog told = ShadowDialog.getLatestDialog();
        // Ten rounds of 100 ms give the timer several chances to report again.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The latest dialog is unchanged, so the lost server was reported only once.
        assertSame(told, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cleanLogSkipsLinesAlreadySent() throws Exception {
        // cleanLog is private static, so it is called through reflection with a null receiver.
        Method cleanLog = AppLogReader.class.getDeclaredMethod("cleanLog");
        cleanLog.setAccessible(true);
        log("--------- beginning of main\nA 1\nA 2\n");
        // The first call returns the file as it stands, header included.
        assertEquals("--------- beginning of main\nA 1\nA 2\n", cleanLog.invoke(null));
        log("--------- beginning of main\nB 1\n\nB 2\n");
        // Only the new lines come back. The header and the blank line are dropped, and there is no
        // trailing newline.
        assertEquals("B 1\nB 2", cleanLog.invoke(null));
        // With nothing new, the result is empty.
        assertEquals("", cleanLog.invoke(null));
    }

    @Test
    public void errorCodesShowTheirTexts() throws Exception {
        vendor.server.fail(401, "/");
        startWithDebug();
        Context c = RuntimeEnvironment.getApplication();
        String message = "MAC: " + MAC + "\nCODE: %d\nMESSAGE: %s";
        assertEquals(String.format(message, 401, c.getString(R.string.error_log_reader_dialog_summary_401)), nextDialogText(null));
        int[] codes = {404, 503, 510};
        int[] texts = {R.string.error_log_reader_dialog_summary_404, R.string.error_log_reader_dialog_summary_503,
                R.string.error_log_reader_dialog_summary_510};
        for (int i = 0; i < codes.length; i++) {
            vendor.server.fail(codes[i], "/");
            Dialog old = ShadowDialog.getLatestDialog();
            // Creating and starting the timer again repeats the check, which fails with the code
            // just set.
            AppLogReader.createTimer();
            AppLogReader.startTimer();
            assertEquals(String.format(message, codes[i], c.getString(texts[i])), nextDialogText(old));
        }
        vendor.server.stop();
        Dialog old = ShadowDialog.getLatestDialog();
        AppLogReader.createTimer();
        AppLogReader.startTimer();
        assertEquals(String.format(message, 9999, "Connection refused"), nextDialogText(old));
    }
}
