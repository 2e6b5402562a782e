/*
 * Uploads the device's logcat buffer and a block of device and settings info to a remote HTTP
 * endpoint while debug logging is on, and reports failures in a modal dialog. setContext must run
 * first, then createTimer builds a fresh Timer and tick task, and startTimer schedules it;
 * cancelTimer stops it, and only a new createTimer can restart it. The ticks walk three phases in
 * order: one empty probe POST, then one info POST, then repeated logcat POSTs, stopping on the
 * first code from a listed set. Static state ties the uploads together: the HW identifier sent as
 * log_id, the cached info text, and the last log line already sent, which cleanLog and
 * uploadLogcat use to skip lines across ticks.
 */
package ru.drarira.stblib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;

@SuppressWarnings("unused")
public class AppLogReader {

    private final String TAG = AppLogReader.class.getCanonicalName();
    /**
     * Replaced on every createTimer call; a Timer that has been cancelled can never be
     * rescheduled, so startTimer after cancelTimer needs createTimer in between.
     */
    private static Timer timer;
    private static TimerTask task;
    /**
     * Used for string lookups and as the dialog owner in showDialog, so it must be set through
     * setContext before any tick runs, and it must be able to host an AlertDialog.
     */
    private static Context context;
    /**
     * Info text built once by createInfo and then reused; empty means it is not built yet or
     * building failed.
     */
    private static String info = "";
    /// Mac address
    private static String currentMac = "";
    /// Сохраняем последнюю отправленную строку логов, чтоб потом запускать загрузку дальше этого значения
    private static String lastLineOldLog = "lastLineOldLog";

    /**
     * Must be called before the timer task runs, since every upload path and every dialog reads
     * this context.
     */
    public static void setContext(Context currentContext){
        Logs.d(MainActivity.logAnother,  "AppLogReader: setActivity()",  "set activity: " + currentContext.getClass().getName());
        context = currentContext;
    }
    /**
     * Only builds the timer and its task; nothing runs until startTimer is called.
     */
    public static void createTimer() {
        Logs.d(MainActivity.logAnother,  "AppLogReader: createTimer()",  "start create timer");
        // Reads the HW preference as the log identifier; if it is absent, the fallback is the sum
        // of the millisecond clock and nanoTime, e.g. 1000 + 2500 gives "3500", so the id differs
        // on each run.
        currentMac =  MainActivity.mSettings.getString("HW", String.valueOf(System.currentTimeMillis() + System.nanoTime()));

        // Cancelling first keeps an older timer from firing alongside the new one.
        if (timer != null) {
            cancelTimer();
            timer = null;
        }

        timer = new Timer("LogcatTimer");
        task = new TimerTask() {
            // These flags and codes belong to the task instance, so each createTimer restarts the
            // sequence from the probe; 9999 means no HTTP status was received, because the upload
            // methods start from it and overwrite it only with a real response code.
            boolean firstEmptyResponse = true;
            boolean firstInfoResponse = true;
            int emptyResponseCode = 9999;
            int infoResponseCode = 9999;
            int logcatResponseCode = 9999;
            // Status codes that end the session; any other code, including 0 from an empty logcat
            // upload, lets the ticks continue.
            final Integer[] disconnectErrors = {401, 404, 503, 510};
            @Override
            public void run() {

                // Uploads run only with ENABLE_DEBUG on and while the scene is Web or Settings;
                // otherwise the tick does nothing, and it cancels the timer only when the scene is
                // Web, so on Settings with debug off the timer keeps ticking idle.
                if(!MainActivity.mSettings.getBoolean("ENABLE_DEBUG", false) || (
                    !MainActivity._scene.equals(MainActivity.SceneW.Web) &&
                    !MainActivity._scene.equals(MainActivity.SceneW.Settings))){

                    if(MainActivity._scene.equals(MainActivity.SceneW.Web)){
                        Logs.d(MainActivity.logAnother,  "AppLogReader: createTimer()",  "Timer stop");
                        cancelTimer();
                    }
                    return;
                }

                // First tick: probe the server with an empty POST; a non-200 result stops the
                // timer, and no later phase runs.
                if(firstEmptyResponse) {
                    /// Send empty to check data
                    firstEmptyResponse = false;
                    emptyResponseCode = uploadEmpty();
                    if(emptyResponseCode != 200){
                        /// Если вернулся код ошибки делаем диалоговое окно, останавливаем таймер
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // No dialog for 9999 here, because the exception paths in uploadEmpty
                            // and getHttpURLConnection have already shown one.
                            if(emptyResponseCode != 9999){
                                showDialog(context.getApplicationContext().getString(R.string.error_log_reader_dialog_title),
                                        "", emptyResponseCode);
                            }
                            cancelTimer();
                        });
                        return;
                    }
                    /// Отображаем сообщение об успехе
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A successful probe shows a confirmation with code 200, which has no
                        // summary in getMessageByCode, so only the MAC and CODE lines appear.
                        showDialog(context.getString(R.string.success_log_reader_dialog_title),
                                "", emptyResponseCode);
                    });
                } else {
                    /// Сначала загружаем информацию об устройстве, потом контент логов

                    /// Если пустой запрос прошел успешно, проверяем два других запроса, если есть ошибка отключаемя
                    if (emptyResponseCode == 200) {
                        // The second tick sends the info block once; a code outside
                        // disconnectErrors, like 500, does not stop the timer, but later ticks
                        // then skip uploading because infoResponseCode is not 200.
                        if (firstInfoResponse) {
                            firstInfoResponse = false;
                            infoResponseCode = uploadInfo();
                            if (Arrays.asList(disconnectErrors).contains(infoResponseCode)) {
                                /// Если вернулся код ошибки делаем диалоговое окно, останавливаем таймер
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // The dialog is posted one more step down the main queue, so
                                    // cancelTimer in this runnable executes before the dialog is
                                    // built.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        showDialog(context.getString(R.string.error_log_reader_dialog_title),
                                                "", infoResponseCode);
                                    });
                                    cancelTimer();
                                });
                                return;
                            }
                        } else {
                            /// Если предыдущий ответ пришел успешно
                            if (infoResponseCode == 200) {
                                // Every later tick sends only log lines not yet sent, starting 200
                                // ms after the previous tick ended.
                                logcatResponseCode = uploadLogcat();
                                // Unlike the info phase, 9999 also stops here, which covers both
                                // an exception and a null connection.
                                if (Arrays.asList(disconnectErrors).contains(logcatResponseCode) || logcatResponseCode == 9999) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        /// Ошибку соединения (9999) uploadLogcat уже показал
                                        if (logcatResponseCode != 9999)
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                showDialog(context.getString(R.string.error_log_reader_dialog_title),
                                                        "", logcatResponseCode);
                                            });
                                        cancelTimer();
                                    });
                                    return;
                                }
                            }
                        }
                    }

                }
            }
        };
    }

    /**
     * Maps the four stop codes to localized summaries; any other code gives an empty string, which
     * showDialog then leaves out of the dialog text.
     */
    private static String getMessageByCode(int code) {
        Logs.d(MainActivity.logAnother,  "AppLogReader: getMessageByCode()",  "code = " + code);

        switch (code){
            case 401:
                return context.getString(R.string.error_log_reader_dialog_summary_401);
            case 404:
                return context.getString(R.string.error_log_reader_dialog_summary_404);
            case 503:
                return context.getString(R.string.error_log_reader_dialog_summary_503);
            case 510:
                return context.getString(R.string.error_log_reader_dialog_summary_510);
        }
        return "";
    }

    static public void startTimer() {
        Logs.d(MainActivity.logAnother,  "AppLogReader: startTimer()",  "start timer");

        // Starts at once and repeats with a fixed 200 ms delay between the end of one run and the
        // start of the next, since Timer runs its tasks on one thread; timer and task must already
        // exist, and a task can be scheduled only once.
        timer.schedule(task, 0, 200);
    }

    static public void cancelTimer() {
        Logs.d(MainActivity.logAnother,  "AppLogReader: cancelTimer()",  "cancel timer");
        // Stops future runs; the current task object can't be scheduled again either, so
        // restarting goes through createTimer.
        timer.cancel();
    }

    /**
     * logcat -d dumps the current buffer and exits instead of streaming.
     */
    private static String getLog(){
        String name = "logcat -d";
        return terminalCommand(name);
    }

    /**
     * Returns 0 when there is no new log text, the HTTP status otherwise, or 9999 if no status was
     * received. Because cleanLog already moves lastLineOldLog forward, the previous marker is
     * saved here and restored on every failure, so the same lines are resent on the next tick.
     */
    private static int uploadLogcat(){
        /// Если отправка не удалась, строки остаются неотправленными
        String sentLine = lastLineOldLog;
        String localLocFileStr = cleanLog();
        // No request is made for an empty delta, so 0 means nothing to send.
        if(localLocFileStr.isEmpty()){
            return 0;
        }
        int responseCode = 9999;
        try {
            HttpURLConnection connection = getHttpURLConnection();
            if(connection != null) {
                try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                    /// Записываем данные
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                            output, StandardCharsets.UTF_8));
                    out.write(localLocFileStr);
                    out.flush();
                }
                // Reading the status completes the request; the body written above goes out as raw
                // UTF-8 text.
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = getResponse(connection);
                    // After a 200 reply whose body is anything but "0", the device log buffer is
                    // cleared with logcat -c; the next dump then lacks lastLineOldLog, so cleanLog
                    // sends it in full.
                    if(!response.equals("0")){
                        String name = "logcat -c";
                        terminalCommand(name);
                    }
                } else {
                    Logs.d(MainActivity.logAnother, "AppLogReader: uploadLogcat()", "Error: HTTP Response code - " + responseCode);
                    lastLineOldLog = sentLine;
                }
                connection.disconnect();
                return responseCode;
            }
        } catch (Exception ex){
            showDialog(context.getString(R.string.error_log_reader_dialog_title), ex.getMessage(), responseCode);
            Logs.d(MainActivity.logAnother, "AppLogReader: uploadLogcat()",  "Upload file to server error: " + ex.getMessage());
        }
        // Reached only when the connection is null or an exception was thrown; in the exception
        // case the dialog was already shown from this thread, which showDialog allows because it
        // posts to the main looper.
        lastLineOldLog = sentLine;
        return responseCode;
    }

    /// Отправляем пустой запрос для проверки соединения с сервером
    private static int uploadEmpty() {

        // Connectivity probe with a zero-length body; only the status code matters to the caller,
        // and the reply body is read and ignored.
        int responseCode = 9999;
        try {
            HttpURLConnection connection = getHttpURLConnection();
            if(connection != null){
                try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                    /// Записываем данные
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                            output, StandardCharsets.UTF_8));
                    out.write("");
                    out.flush();
                }
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = getResponse(connection);
                } else {
                    Logs.d(MainActivity.logAnother, "AppLogReader: uploadEmpty()", "Error: HTTP Response code - " + responseCode);
                }
                connection.disconnect();
            }
        } catch (Exception ex){
            showDialog(context.getString(R.string.error_log_reader_dialog_title), ex.getMessage(), responseCode);
            Logs.d(MainActivity.logAnother, "AppLogReader: uploadEmpty()",  "Upload file to server error: " + ex.getMessage());
        }

        return responseCode;
    }

    /**
     * Sends the cached info block after an "--------- info" header line, building it on first use.
     * If createInfo throws, e.g. when its version lookup fails, the catch below shows a dialog,
     * info stays empty, and 9999 is returned.
     */
    private static int uploadInfo(){

        int responseCode = 9999;
        try {
            if(info.isEmpty()){
                createInfo();
            }
            HttpURLConnection connection = getHttpURLConnection();
            if(connection != null){
                try (DataOutputStream output = new DataOutputStream(connection.getOutputStream())) {
                    /// Записываем данные
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                            output, StandardCharsets.UTF_8));
                    out.write("--------- info\n" + info);
                    out.flush();
                }
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String response = getResponse(connection);
                } else {
                    Logs.d(MainActivity.logAnother, "AppLogReader: uploadInfo()", "Error: HTTP Response code - " + responseCode);
                }
                connection.disconnect();
            }
        } catch (Exception ex){
            showDialog(context.getString(R.string.error_log_reader_dialog_title), ex.getMessage(), responseCode);
            Logs.d(MainActivity.logAnother, "AppLogReader: uploadInfo()",  "Upload file to server error: " + ex.getMessage());
        }

        return responseCode;
    }

    /**
     * Each upload gets a new POST connection to the fixed endpoint, with the HW identifier in the
     * log_id query parameter. openConnection does not contact the server; the connect happens when
     * the caller opens the output stream. On IOException it shows a dialog with code 0 and returns
     * null, which callers treat as no status.
     */
    private static HttpURLConnection getHttpURLConnection(){
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://log.stb-logs.example/?log_id=" + currentMac);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        } catch (IOException e) {
            showDialog(context.getString(R.string.error_log_reader_dialog_title), e.getMessage(), 0);
            Logs.d(MainActivity.logAnother, "AppLogReader: getHttpURLConnection()", "Error: " + e.getMessage());
        }
        return connection;
    }

    /**
     * Joins the reply lines with no separator, so "0\n" reads as "0"; on a read error it returns
     * whatever was collected, possibly "".
     */
    private static String getResponse(HttpURLConnection connection){
        StringBuilder result = new StringBuilder();
        try (BufferedReader responseReader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = responseReader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            Logs.d(MainActivity.logAnother, "AppLogReader: getResponse()", "Error: " + e.getMessage());
        }
        return String.valueOf(result);
    }

    /// Убираем уже отправленные строки лога
    private static String cleanLog(){
        // Drops everything up to and including the last line sent before, and records the new last
        // line; while the marker still holds its initial text "lastLineOldLog", nothing has been
        // sent yet, so the whole dump is returned.
        String localLocFileStr = getLog();
        if(localLocFileStr.isEmpty()){
            return localLocFileStr;
        }
        if(!lastLineOldLog.equals("lastLineOldLog")){
            List<String> localFileLog = new ArrayList<>(Arrays.asList(localLocFileStr.split("\n")));
            // Blank lines are removed first, so a blank line can never become the marker.
            localFileLog.removeAll(Arrays.asList("", null));
            // Only the first match counts: for lines a, b, c, d with marker b, indexOf is 1 and
            // the loop removes two head elements, leaving c, d. When the marker is missing, e.g.
            // after logcat -c, indexOf is -1 and nothing is removed.
            int indexOf = localFileLog.indexOf(lastLineOldLog);
            while (indexOf >= 0){
                localFileLog.remove(0);
                indexOf--;
            }

            if(!localFileLog.isEmpty()){
                // A first line containing "beginning of main" is dropped, so that buffer header
                // isn't sent again after each clear.
                if(localFileLog.get(0).contains("beginning of main")){
                    localFileLog.remove(0);
                }
                localLocFileStr = TextUtils.join("\n", localFileLog);
            } else {
                localLocFileStr = "";
            }

        }
        if(!localLocFileStr.isEmpty()) {
            // The marker is taken from the returned text itself, so it compares equal with the
            // lines split out of the next dump.
            lastLineOldLog = localLocFileStr.split("\n")[localLocFileStr.split("\n").length - 1];
        }
        return localLocFileStr;

    }

    /**
     * Builds one "title: value" line for each listed preference that exists, skipping absent keys,
     * then the Android version, a build description and the current date; the date line has no
     * trailing newline. The text replaces info only once it is fully built.
     */
    private static void createInfo(){
        String _info = "";
        /// Portal name
        if(context.getString(R.string.enable_multi_portal).equalsIgnoreCase("yes")){
            // With multi-portal on, the selected portal's URL is read from MULTI_PORTAL_URL plus
            // the MULTI_PORTAL_DEFAULT index, e.g. index 2 reads MULTI_PORTAL_URL2.
            if(MainActivity.mSettings.contains("MULTI_PORTAL_DEFAULT")){
                _info += context.getString(R.string.multiportal_url_pref_title) + ": " +
                        MainActivity.mSettings.getString("MULTI_PORTAL_URL" + MainActivity.mSettings
                                .getInt("MULTI_PORTAL_DEFAULT", 0),context.getString(R.string.default_portal_url)) + "\n";
            } else if(MainActivity.mSettings.contains("URL_PORTAL")){
                _info += context.getString(R.string.portal_url_pref_title) + ": " +
                        MainActivity.mSettings.getString("URL_PORTAL","undefined") + "\n";
            }
        }

        /// Player
        if(MainActivity.mSettings.contains("PLAYER_TYPE_LIST")){
            _info += context.getString(R.string.player_type_pref_title) + ": " +
                    MainActivity.mSettings.getString("PLAYER_TYPE_LIST","undefined") + "\n";
        }
        if(MainActivity.mSettings.contains("AUTO_PLAYER")){
            _info += context.getString(R.string.auto_player_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("AUTO_PLAYER", false) + "\n";
        }
        if(MainActivity.mSettings.contains("CHECK_FREEZ")){
            _info += context.getString(R.string.check_freez_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("CHECK_FREEZ", false) + "\n";
        }

        /// Device_type
        if(MainActivity.mSettings.contains("DEVICE_TYPE_LIST")){
            _info += context.getString(R.string.device_type_pref_title) + ": " +
                    MainActivity.mSettings.getString("DEVICE_TYPE_LIST", "undefined") + "\n";
        }
        /// Autostart
        if(MainActivity.mSettings.contains("AUTOSTART")){
            _info += context.getString(R.string.autostart_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("AUTOSTART", false) + "\n";
        }

        /// AresProxy
        if(MainActivity.mSettings.contains("ENABLE_ARESPROXY")){
            _info += context.getString(R.string.aresproxy_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("ENABLE_ARESPROXY", false)
                    + " (" + context.getString(R.string.aresproxy_version) + ")\n";
        }
        /// APP_SETTINGS_PASSWORD
        if(MainActivity.mSettings.contains("ENABLE_APP_SETTINGS_PASSWORD")){
            _info += context.getString(R.string.app_settings_password_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("ENABLE_APP_SETTINGS_PASSWORD", false) + "\n";
        }
        /// DEMO
        if(MainActivity.mSettings.contains("ENABLE_DEMO_MODE")){
            _info += context.getString(R.string.enable_demo_mode_pref_title) + ": " +
                    MainActivity.mSettings.getBoolean("ENABLE_DEMO_MODE", false) + "\n";
        }
        /// Version
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package becomes an unchecked exception, which uploadInfo catches.
            throw new RuntimeException(e);
        }
        // Example: version "2.0", interface_type "STB", apk_type_launcher "no" and player_type "P"
        // give "v2.0, stb, P, STB Multicast ".
        String build = "v" + versionName;
        if(context.getString(R.string.interface_type).equals("auto")){
            build += ", market, ";
        } else if(context.getString(R.string.apk_type_launcher).equalsIgnoreCase("no")){
            build += ", stb, ";
        } else {
            build += ", launcher, ";
        }
        build += context.getString(R.string.player_type);
        build += ", " + context.getString(R.string.interface_type) + " ";
        if(context.getString(R.string.interface_type).equals("STB")){
            build += "Multicast ";
        }

        /// Android
        _info += "Android: " + Controller.version_int + " (" + Build.VERSION.RELEASE + ")\n";

        /// Build
        _info += "Build: " + build + "\n";

        /// Date
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Date date = new Date();
        _info += "Date: " + df.format(date);

        info = _info;
    }

    /**
     * Runs a shell command and returns its standard output with a newline after each line;
     * failures are only logged, so the result can be empty or partial and callers can't tell
     * which.
     */
    private static String terminalCommand(String command) {

        StringBuilder output = new StringBuilder();
        // When Controller.version_int is above 15, the output is read on this thread until EOF;
        // otherwise the command runs on a one-shot executor so that the wait can end after 5
        // seconds.
        if (Controller.version_int > 15) {
            try {
                Process process = Runtime.getRuntime().exec(command);

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
                // waitFor comes after the read loop, so the process can't block on a full output
                // pipe that nobody is reading.
                process.waitFor();
                process.destroy();
            } catch (IOException e) {
                Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "Can't execute: " + command + "\nError0: " + e);

            } catch (InterruptedException e) {
                Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "Can't execute: " + command + "\nError1: " + e);

            }
        } else {
            try {
                final int[] res = {-1};
                Callable<Integer> execute = new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Process process = Runtime.getRuntime().exec(command);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                        process.waitFor();
                        process.destroy();
                        return process.exitValue();
                    }
                };
                // shutdown only refuses new submissions; the submitted task still runs, and on
                // timeout it is left running, so the returned text holds only what was read before
                // the timeout.
                ExecutorService service = Executors.newSingleThreadExecutor();
                Future<Integer> future = service.submit(execute);
                service.shutdown();
                try {
                    res[0] = future.get(5000, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    res[0] = -1;
                    /// TimeoutException
                    Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "Can't execute: " + command + "; res: |" + res[0] + "|;\nError3: " + e);
                }
                String error = "";
                Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "execution res: |" + res[0] + "|; error: " + error);

            } catch (InterruptedException e) {
                Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "Can't execute: " + command + "\nError2: " + e);
            } catch (Exception e) {
                Logs.d(MainActivity.logAnother,  "AppLogReader: terminalCommand()",  "Can't execute: " + command + "\nError3: " + e);
            }
        }

        return output.toString();
    }

    /**
     * Can be called from any thread, since the dialog is built on the main looper; an empty
     * message is replaced by the summary for the code.
     */
    static private void showDialog(String title, String message, int responseCode){
        if(message.isEmpty()){
            message = getMessageByCode(responseCode);
        }
        Logs.d(MainActivity.logAnother,  "AppLogReader: showDialog()",  "title: " + title + ", message: " + message + ", responseCode: " + responseCode);
        // Held in a one-element array because the lambda needs an effectively final variable that
        // it can still change.
        final String[] finalMessage = {message};
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);
            builder.setView(dialogView);
            // Not cancelable, and the cancel button is removed below, so the OK button is the only
            // way to close it.
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();


            TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
            TextView dialogContent = dialogView.findViewById(R.id.dialog_message);
            Button positiveButton = dialogView.findViewById(R.id.positive_button);
            Button negativeButton = dialogView.findViewById(R.id.negative_button);

            /// Удаляем кнопку отмены, оставляем только подтверждение
            ((ViewGroup) negativeButton.getParent()).removeView(negativeButton);

            // Заполняем поля
            dialogTitle.setText(title);
            if(!finalMessage[0].isEmpty()){
                finalMessage[0] = "\nMESSAGE: " + finalMessage[0];
            }
            // Example: HW "ABC", code 404 and summary S show "MAC: ABC", "CODE: 404" and "MESSAGE:
            // S" on three lines; with an empty message the third line is left out.
            dialogContent.setText("MAC: " + currentMac + "\nCODE: " + responseCode + finalMessage[0]);
            positiveButton.setText(R.string.permission_dialog_okay);
            positiveButton.requestFocus();
            positiveButton.setOnClickListener(v -> dialog.cancel());

            dialog.show();
        });

    }
}
