/*
 * Static helpers for an Android player that renders in a WebView. They check the network, write
 * default multi-portal settings, pick a reserve config URL, validate stream URLs with toasts, and
 * classify the device. Their main job is recovering stalled streams. checkFreez counts position
 * polls that stop moving and calls reloadUrl, which asks checkFreezSystems whether the event may
 * reload and then either reloads at once or schedules a delayed reload on reloadHandler. All state
 * is static and shared. release() must run first to create the handler, and MainActivity.mSettings
 * must be set before this class is first loaded.
 */
package ru.drarira.stblib.Controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.drarira.stblib.MainActivity;

/**
 * Every member is static, so one set of reload and freeze state serves the whole process. Delayed
 * reloads run on the main looper through reloadHandler.
 */
public class Controller {
    static List<Long> timeList = new ArrayList<>();
    static List<Long> freezList = new ArrayList<>();

    static String videoDecoder = "";
    static String audioDecoder = "";


    // Глобальные переменные для контроля reload
    static Handler reloadHandler = null;
    /**
     * Milliseconds of the last doReload, or of a stopReloadUrl cancellation. It starts at 0, so
     * the first reloadUrl call always passes the 5.5 s gap check.
     */
    private static long reloadUrlTime = 0;
    /**
     * Kept so a scheduled reload can be removed before a new one is posted, or when stopReloadUrl
     * cancels it.
     */
    private static Runnable pendingReload = null;
    /**
     * Set to false when a delayed reload is scheduled and back to true by doReload or
     * stopReloadUrl. While false, further calls inside the window are only logged.
     */
    private static boolean reloadUrlReady = true;

    public static int curVODPosition = 0;

    public static boolean playbackNeedPause = false;

    //Constants
    public static final String EVENT_RELOAD_URL = "EVENT_RELOAD_URL";
    public static final String EVENT_FREEZ = "EVENT_FREEZ";
    public static final String EVENT_IJK_BUFFERING = "EVENT_IJK_BUFFERING";
    public static final String EVENT_VLC_BUFFERING = "EVENT_VLC_BUFFERING";
    public static final String EVENT_EXO_DROPPED_FRAMES = "EVENT_EXO_DROPPED_FRAMES";
    public static final String EVENT_IJK_BUFFERING_0 = "EVENT_IJK_BUFFERING_0";
    public static final String EVENT_EXO_OOM = "EVENT_EXO_OOM";
    public static final String EVENT_MEDIA3_DROPPED_FRAMES = "EVENT_MEDIA3_DROPPED_FRAMES";
    public static final String EVENT_MEDIA3_OOM = "EVENT_MEDIA3_OOM";

    //freeze
    public static boolean isDeviceLowEnd = true;
    /**
     * Starts at -1 so the first poll can never match and count as a stall.
     */
    private static long lastPosition = -1;
    /**
     * Counts consecutive polls at the same nonzero position while playback is on.
     */
    private static int stagnationCount = 0;

    /**
     * Lets checkFreez skip exactly one poll after it requests a reload.
     */
    private static boolean recentlyReloaded = false;

    /**
     * -1 means no prepared time is known. release() resets it, and checkFreezSystems then allows
     * every event to reload.
     */
    public static long plPreparedTime = -1;
    /**
     * Read once during class initialization. A later change to the setting has no effect until the
     * process restarts, and mSettings must already be non-null here.
     */
    private static final boolean PREF_CHECK_FREEZ_SYSTEM =
            MainActivity.mSettings.getBoolean("ENABLE_PLAYER_CHECK_FREEZ_SYSTEMS", true);

    // Версия Android API Level
    public static final int version_int = Build.VERSION.SDK_INT;
    // Определяем модель устройства и привожу их к нижнему регистру
    public static final String model = Build.MODEL.toLowerCase();
    public static final String brand = Build.BRAND.toLowerCase();
    public static final String manufacturer = Build.MANUFACTURER.toLowerCase();
    public static final String product = Build.PRODUCT.toLowerCase();

    /**
     * One counter per event string, kept until release() clears the map.
     */
    private static Map<String, FreezSystemCounter> freezSystemCounterMap = new HashMap<>();
    /**
     * Tracks how often an event arrived in the 10–50 s window after preparation, and whether that
     * event may still trigger reloads after the window.
     */
    private static class FreezSystemCounter{
        private String event;
        private int count;
        private boolean isActive;

        public FreezSystemCounter(String event, int count, boolean isActive){
            this.event = event;
            this.count = count;
            this.isActive = isActive;
        }

        public String getEvent() {
            return event;
        }
        public void setEvent(String event) {
            this.event = event;
        }

        public int getCount() {
            return count;
        }
        public void setCount(int count) {
            this.count = count;
        }

        public boolean isActive() {
            return isActive;
        }
        public void setActive(boolean active) {
            isActive = active;
        }
    }

    // Проверка наличия интернет соединения
    public static boolean isNetworkAvailable(Context context) {
        // res holds the active network state, connected copies it, and nsConn is set if any
        // network reports CONNECTED.
        boolean res = false;
        boolean connected = false;
        boolean nsConn = false;

        try {
            ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conectivtyManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                res = activeNetwork.isConnectedOrConnecting();
                // All networks are scanned only when an active network exists. The result is true
                // if the active one is connected or connecting, or if any network is CONNECTED.
                NetworkInfo[] netInfo = conectivtyManager.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        nsConn = true;
                    }
                }
                connected = res;
            }
        }catch (Exception ex){
            Logs.d(MainActivity.logAnother, "Controller: isNetworkAvailable","Error: " + ex.getMessage() + ", connection: " + connected);
        }
        Logs.d(MainActivity.logAnother, "Controller: isNetworkAvailable","connection = " + (res || connected || nsConn));
        return (res || connected || nsConn);
    }

    /**
     * Writes MULTI_PORTAL_NAMEi and MULTI_PORTAL_URLi pairs indexed from 0 to count-1 for the
     * matching package.
     */
    public static void setMultiPortalDefault(String packageName){
        Logs.d(MainActivity.logMain, "Controller: setMultiPortalDefault()","start, packageName=" + packageName);
        int itemPosition = 0;
        int count_MultiPortals = 0;

        SharedPreferences.Editor editor = MainActivity.mSettings.edit();

        switch (packageName) {

            case "ru.drarira.dugatv":
                Logs.d(MainActivity.logMain, "Controller: setMultiPortalDefault()","set default multiportals for ru.drarira.dugatv");
                editor.putString("MULTI_PORTAL_NAME0", "Sample Portal");
                editor.putString("MULTI_PORTAL_URL0", "ott.sample-portal.example");
                count_MultiPortals = 1;
                itemPosition = 0;

                break;


            case "drarira.alemtv":
                Logs.d(MainActivity.logMain, "Controller: setMultiPortalDefault()","set default multiportals for ru.drarira.alemtv");
                editor.putString("MULTI_PORTAL_NAME0", "Provider One");
                editor.putString("MULTI_PORTAL_URL0", "one.provider.example");
                editor.putString("MULTI_PORTAL_NAME1", "Provider Two");
                editor.putString("MULTI_PORTAL_URL1", "two.provider.example");
                editor.putString("MULTI_PORTAL_NAME2", "Provider Three");
                editor.putString("MULTI_PORTAL_URL2", "three.provider.example");
                editor.putString("MULTI_PORTAL_NAME3", "Provider Four");
                editor.putString("MULTI_PORTAL_URL3", "four.provider.example");
                count_MultiPortals = 4;
                itemPosition = 0;

                break;

            case "drarira.lightplus":
                Logs.d(MainActivity.logMain, "Controller: setMultiPortalDefault()","set default multiportals for ru.drarira.lightplus");
                editor.putString("MULTI_PORTAL_NAME0", "server1");
                editor.putString("MULTI_PORTAL_URL0", "portal-three.example");
                count_MultiPortals = 1;
                itemPosition = 0;
                break;

        }
        // Runs for every packageName. An unmatched name writes count 0 and default 0, replacing
        // earlier values.
        editor.putInt("MULTI_PORTAL_COUNT", count_MultiPortals);
        editor.putInt("MULTI_PORTAL_DEFAULT", itemPosition);
        // apply() commits the edit asynchronously.
        editor.apply();
    }

    /**-------------------------Check config url reserve---------------------------------------*/
    public static String checkReserveConfig(String currentUrl, String newUrl, String err){
        String res = newUrl;
        if (currentUrl.contains(newUrl)) {
            res = "http://update.vendor.example/android/reserve/";
        } else {
            if (currentUrl.contains("http://update.vendor.example/android/reserve/")) {
                res = "Error: " + err;
            }
        }
        Logs.d(MainActivity.logAnother, "Controller: checkReserveConfig","result = " + res);
        return res;
    }

    /**-------------------------reloadUrl in WebView-------------------------------------------*/

    public static void reloadUrl(WebView player, Uri uri, String event) {
        Logs.d(MainActivity.logPlayer, "Controller: reloadUrl()","start, event=" + event);

        // Manual reloads skip the gating. Every other event must pass checkFreezSystems or nothing
        // happens.
        if (!event.equals(EVENT_RELOAD_URL)) {
            if (!checkFreezSystems(event)) {
                return;
            }
        }

        long currentTime = System.currentTimeMillis();

        // Если прошло больше 5.5 сек с прошлой перезагрузки — сразу перезагружаем
        if (currentTime - reloadUrlTime >= 5500) {
            doReload(player, uri, currentTime);
            return;
        }

        // Если есть флаг ожидания и Handler -> запускаем задачу с задержкой
        if (reloadUrlReady && reloadHandler != null) {
            reloadUrlReady = false;    // блокируем новые перезагрузки
            long delay = 5000 - (currentTime - reloadUrlTime);
            Logs.d(MainActivity.logPlayer, "Controller: reloadUrl()","reload after delay " + delay + "ms");

            // Отменяем предыдущую задачу, если была
            if (pendingReload != null) reloadHandler.removeCallbacks(pendingReload);

            // The lambda captures the scheduling time, so doReload records that earlier time
            // rather than the moment it actually fires. The next 5.5 s window is measured from the
            // scheduling call.
            pendingReload = () -> doReload(player, uri, currentTime);

            reloadHandler.postDelayed(pendingReload, delay);
        } else {
            Logs.d(MainActivity.logPlayer, "Controller: reloadUrl()","reload not ready");
        }
    }

    // Внутренний метод для реального перезапуска видео
    private static void doReload(WebView player, Uri uri, long currentTime) {
        Logs.d(MainActivity.logPlayer, "Controller: doReload()","start, uri=" + uri + ", currentTime=" + currentTime);
        // With a null player or uri, neither the timestamp nor the ready flag changes.
        if (player != null && uri != null) {
            reloadUrlTime = currentTime;
            reloadUrlReady = true;
            // Вызываем JS для перезапуска
            player.evaluateJavascript("javascript:(function() {stb.play('" + escapeJs(String.valueOf(uri)) + "','" + escapeJs(String.valueOf(MainActivity._mime)) + "');})()", null);
        }
    }

    // Экранируем значение для вставки в JS-строку в одинарных кавычках
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Acts only when a reload was scheduled. Stamping the current time restarts the throttle
     * window, so a reload requested right after cancelling is delayed.
     */
    public static void stopReloadUrl() {
        if (pendingReload != null && reloadHandler != null) {
            reloadHandler.removeCallbacks(pendingReload);
            pendingReload = null;
            reloadUrlReady = true;
            reloadUrlTime = System.currentTimeMillis(); // обновляем время “последней перезагрузки”
            Logs.d(MainActivity.logPlayer, "Controller: stopReloadUrl()","reload cancelling");
        }
    }

    /**-------------------------Check Freez in WebView-----------------------------------------*/

    public static void checkFreez(long position, WebView player, Uri uri) {
        // один раз после reload пропускаем проверку, чтобы не считать "замиранием" паузы сразу после перезапуска
        if (recentlyReloaded) {
            recentlyReloaded = false; // сбрасываем флаг
            return;
        }

        if (position == lastPosition && position != 0 && MainActivity._playing) {
            stagnationCount++;
            Logs.d(MainActivity.logPlayer, "Controller: checkFreez()","Freeze detected at " + position + ", stagnationCount=" + stagnationCount);
            if (stagnationCount >= 6) {
                Logs.d(MainActivity.logPlayer, "Controller: checkFreez()","Freeze detected at " + position + ", reloading");
                reloadUrl(player, uri, EVENT_FREEZ);
                // Resets the counter and skips the next poll even if reloadUrl was gated or
                // throttled and did not reload.
                stagnationCount = 0; // сброс
                recentlyReloaded = true; // ставим флаг, пропускаем ближайшую проверку
            }
        } else {
            stagnationCount = 0;
            lastPosition = position;
        }
    }

    /**--------------------------CheckFreezSystems in WebView-----------------------------------*/
    private static boolean checkFreezSystems(String event){
        boolean res  = true;

        if (PREF_CHECK_FREEZ_SYSTEM) {
            if (plPreparedTime == -1) {
                Logs.d(MainActivity.logPlayer, "Controller: reloadUrl()","stream not prepared, plPreparedTime=" + plPreparedTime);
                return true;
            }

            Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","start with event=" + event);
            int disableCounter = 0;
            long t = System.currentTimeMillis() - plPreparedTime;
            if (!event.equals(EVENT_RELOAD_URL)) {
                Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","time=" + t / 1000 + "s");
                // Example: two EVENT_IJK_BUFFERING events inside the window give count 2, which
                // meets the threshold of 2. The counter becomes inactive, so that event cannot
                // reload after 50 s.
                if (t > 10000 && t < 50000) {
                    if (!freezSystemCounterMap.containsKey(event)) {
                        freezSystemCounterMap.put(event, new FreezSystemCounter(event, 0, true));
                    }
                    FreezSystemCounter item = freezSystemCounterMap.get(event);
                    if (item != null && item.isActive) {
                        item.setCount(item.getCount() + 1);

                        Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","count of events=" + item.count);

                        // An event with no case here keeps disableCounter 0, so its first counted
                        // occurrence already disables it.
                        switch (item.event) {
                            case EVENT_FREEZ:
                                disableCounter = 4;
                                break;
                            case EVENT_IJK_BUFFERING:
                            case EVENT_VLC_BUFFERING:
                            case EVENT_EXO_DROPPED_FRAMES:
                            case EVENT_MEDIA3_DROPPED_FRAMES:
                            case EVENT_IJK_BUFFERING_0:
                                disableCounter = 2;
                                break;
                            case EVENT_EXO_OOM:
                            case EVENT_MEDIA3_OOM:
                                disableCounter = 1;
                                break;
                        }

                        Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","disableCounter=" + disableCounter);

                        if (item.count >= disableCounter) {
                            item.setActive(false);
                            Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","disable freez system " + item.event);
                        }
                    }
                    res = false;
                } else if (t <= 10000) {
                    res = false;
                    Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","wait... 10 > time=" + t);
                } else if (freezSystemCounterMap.get(event) != null) {
                    res = freezSystemCounterMap.get(event).isActive();
                }
            }
        }
        Logs.d(MainActivity.logPlayer, "Controller: checkFreezSystems()","needReloadUrl=" + res);
        return res;
    }

    /**--------------------------ReleasePlayer in WebView---------------------------------------*/
    public static void release() {
        Logs.d(MainActivity.logPlayer, "Controller: release()","start");
        plPreparedTime = -1;
        freezSystemCounterMap.clear();

        if (reloadHandler != null) {
            stopReloadUrl();
            reloadHandler = null;
        }

        reloadHandler = new Handler(Looper.getMainLooper());
    }

    /**-------------------------Check URL in WebView-------------------------------------------*/

    public static boolean checkUrl(Context context, String url) {
        Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","start, url=" + url);
        boolean valid = true;

        // Проверка на пустоту
        if (url == null || url.isEmpty()) {
            Toast.makeText(context, "Check URL Error: Url is empty!", Toast.LENGTH_LONG).show();
            valid = false;
        } else {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

               // Проверка на наличие scheme
                if (scheme == null || scheme.isEmpty()) {
                    Toast.makeText(context,
                            "Missing scheme (e.g., udp://, http://)",
                            Toast.LENGTH_LONG).show();
                    Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Missing scheme (e.g., udp://, http://), result=false");
                    return false;
                }
                // Проверка формата scheme
                else if (!scheme.matches("[A-Za-z][A-Za-z0-9+.\\-]*")){
                    Toast.makeText(context,
                            "Invalid scheme: " + scheme,
                            Toast.LENGTH_LONG).show();
                    Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Invalid scheme: " + scheme + ", result=false");
                    return false;
                } else {
                    // Проверка на распространённые опечатки
                    String s = scheme.toLowerCase(Locale.ROOT);
                    if (s.equals("upd")
                            || s.equals("tdp")
                            || s.equals("htp")
                            || s.equals("htpp")
                            || s.equals("htps")
                            || s.equals("rstp")
                            || s.equals("rmtp")) {
                        Toast.makeText(context,
                                "Looks like a typo in scheme: " + scheme + "://",
                                Toast.LENGTH_LONG).show();
                        Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Typo in scheme: " + scheme + ", result=false");
                        return false;
                    }
                    // Проверка на наличие хоста
                    else if (uri.getHost() == null || uri.getHost().isEmpty()) {
                        Toast.makeText(context,
                                "Missing host (e.g., example.com or 192.168.1.100)",
                                Toast.LENGTH_LONG).show();
                        Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Missing host (e.g., example.com or 192.168.1.100), result=false");
                        return false;
                    }
                    // Проверка порта (если указан)
                    else {
                        int port = uri.getPort();
                        if (port == 0 || port > 65535) {
                            Toast.makeText(context,
                                    "Invalid port: " + port,
                                    Toast.LENGTH_LONG).show();
                            Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Invalid port: " + port + ", result=false");
                            return false;
                        }
                    }
                }
            }catch (Exception e){
                Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","Catch error: " + e.getMessage());
                Toast.makeText(context,
                        "Invalid URL format: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                valid = false;
            }
        }
        Logs.d(MainActivity.logPlayer, "Controller: checkUrl()","result=" + valid);
        return valid;
    }

    // Определяем к какому классу относится наше устройство [LOW END / HIGH END]
    public static void isDeviceLowEnd(Context context) {

        ActivityManager manager = ContextCompat.getSystemService(context, ActivityManager.class);

        if (manager == null) {
            Logs.d(MainActivity.logPlayer, "Controller: isDeviceLowEnd()","WARNING: ActivityManager is null → assuming low-end device");
            return;
        }

        // Получаем лимиты оперативной памяти (в МБ)
        final int memoryClass = manager.getMemoryClass(); // 256, 512, 64 и т.д.

        // Логируем только ключевые метрики
        Logs.d(MainActivity.logPlayer, "Controller: isDeviceLowEnd()", "Device metrics: memoryClass=" + memoryClass + "MB, SDK=" + version_int);

        // Упрощённое определение (только 2 критерия)
        boolean isLowMemory = memoryClass <= 256;         // Мало памяти для приложения (≤ 256MB)
        boolean isOldSdk = version_int < Build.VERSION_CODES.O; // ниже Android 8.0

        // Итоговая классификация (простая логика "любой признак = low-end")
        boolean isLowEndDevice = isLowMemory || isOldSdk;

        // Логируем результат
        Logs.d(MainActivity.logPlayer, "Controller: isDeviceLowEnd()", String.format("Classification result: %s (lowMemory=%b, oldSdk=%b)", (isLowEndDevice ? "LOW_END" : "HIGH_END"), isLowMemory, isOldSdk));

        isDeviceLowEnd = isLowEndDevice;
    }

    // Сравниваем имя устройства с переданной строкой
    public static boolean isDeviceMatch(String match){
        boolean res = false;
        if (match != null && !match.isEmpty()) {
            String lowerMatch = match.toLowerCase();
            res = model.contains(lowerMatch) || brand.contains(lowerMatch) || manufacturer.contains(lowerMatch);

            if (res) {
                Logs.d(MainActivity.logPlayer, "Controller: isDeviceMatch()", "Device match found for: " + match + " (Model: " + Build.MODEL + ")");
            } else {
                Logs.d(MainActivity.logPlayer, "Controller: isDeviceMatch()", "Device match NOT FOUND for: " + match + " (Model: " + Build.MODEL + ")");
            }
        }
        return res;
    }
}
