/*
 * Runs an Android service that scans for BLE advertisements carrying one service UUID and buffers
 * each result as a map in a static, size-capped concurrent queue. onCreate sets up the adapter,
 * the notification channel and foreground notification, a partial wake lock and a Bluetooth state
 * receiver, then starts the scan. onStartCommand handles the stop action and locale updates.
 * Scanning restarts itself in three ways: failures go through retryScan, a periodic runnable stops
 * and restarts the scan, and the adapter turning on starts it again. The static fetchDevices
 * drains the queue for callers that hold no service reference, and notification text is chosen
 * between Chinese and English by the stored locale.
 */
package com.bravario.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ForegroundService extends Service {
    private static final String TAG = "TPMS.ForegroundSvc";
    private static final String CHANNEL_ID = "tpms_ble_bg";
    private static final int NOTIFY_ID = 65432;
    private static final String PREFS_NAME = "tpms_foreground";
    private static final String PREF_KEY_LOCALE = "locale";
    /**
     * Caps the unfetched results; processScanResult drops the oldest entry once the cap is
     * reached.
     */
    private static final int MAX_QUEUE_SIZE = 500;
    /**
     * After each successful start, the scan is stopped when this interval ends and started again
     * 500 ms later.
     */
    private static final long PERIODIC_RESTART_MS = 20000;
    private static final int MAX_RETRY = 5;

    /**
     * It is static and volatile so the static helpers isEnglish and localeText can read it. An
     * empty value means there is no override and the system language decides. onCreate loads it
     * from preferences and onStartCommand updates it from the locale extra.
     */
    private static volatile String currentLocale = "";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private PowerManager.WakeLock wakeLock;
    private Handler mainHandler;
    /**
     * Keeps startBleScan from starting twice and lets stopScan return early when idle;
     * onScanFailed, retryScan and stopScan all clear it.
     */
    private boolean isScanning = false;
    /**
     * Counts consecutive failed starts within one retry round; a successful start resets it to 0.
     */
    private int retryCount = 0;
    private Runnable periodicRestartRunnable;

    /**
     * It is static so the module can drain it through the static fetchDevices without a service
     * instance. The concurrent queue lets scan callbacks add entries while a fetch polls from a JS
     * thread.
     */
    private static final ConcurrentLinkedQueue<Map<String, Object>> deviceQueue = new ConcurrentLinkedQueue<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start Intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "=== onCreate: Service STARTING ===");
        mainHandler = new Handler(Looper.getMainLooper());

        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Restores the language saved by onStartCommand so notification text stays the same
            // across restarts. On a read error the previous static value is kept.
            currentLocale = prefs.getString(PREF_KEY_LOCALE, "");
        } catch (Exception e) {}

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "BluetoothAdapter is null - device does not support Bluetooth");
            // Returning right after stopSelf skips the receiver, wake lock and notification setup.
            // onDestroy still runs safely, because it catches the IllegalArgumentException from
            // unregistering a receiver that was never registered.
            stopSelf();
            return;
        }

        // The scanner can be null here, for example while the adapter is off; startBleScan fetches
        // it again if it is still null.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        Log.i(TAG, "Bluetooth initialized: isEnabled=" + bluetoothAdapter.isEnabled() + ", hasScanner=" + (bluetoothLeScanner != null));

        // On Android 8+ the channel must exist before buildNotification, because that builder is
        // tied to CHANNEL_ID.
        createNotificationChannel();

        Notification notification = buildNotification();
        // startForeground 可能被系统拒绝；捕获异常后服务在无通知状态下继续运行，BLE 扫描照常进行。
        try {
            startForeground(NOTIFY_ID, notification);
            Log.i(TAG, "Foreground notification started (id=" + NOTIFY_ID + ")");
        } catch (SecurityException e) {
            Log.w(TAG, "startForeground blocked (POST_NOTIFICATIONS not granted?): " + e.getMessage() + " → service will run without notification");
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground failed: " + e.getMessage() + " → service will run without notification");
        }

        // The lock is acquired without a timeout and stays held until onDestroy releases it.
        acquireWakeLock();

        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, btFilter);
        Log.i(TAG, "About to start BLE scan...");
        startBleScan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand, action=" + (intent != null ? intent.getAction() : "null"));
        if (intent != null && "STOP_FOREGROUND".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Work is done only when the locale extra differs from the current value. For example,
        // with currentLocale "" and extra "en", the value is saved and the notification is
        // reposted in English.
        if (intent != null && intent.hasExtra(PREF_KEY_LOCALE)) {
            String locale = intent.getStringExtra(PREF_KEY_LOCALE);
            if (locale != null && !locale.equals(currentLocale)) {
                currentLocale = locale;
                try {
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    prefs.edit().putString(PREF_KEY_LOCALE, locale).apply();
                } catch (Exception e) {}
                // The notification is rebuilt in the new language.
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
                } catch (Exception e) {}
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // call can carry a null intent, which both checks above tolerate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        cancelPeriodicRestart();
        // Drops a pending scan retry or the restart that follows a periodic stop.
        mainHandler.removeCallbacksAndMessages(null);
        // The scan is stopped only after the handler has been emptied, so no queued startBleScan
        // can restart it afterwards.
        stopScan();
        releaseWakeLock();
        // The queue is static and would outlive this instance, so results not yet fetched are
        // discarded when the service ends.
        deviceQueue.clear();
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    /**
     * An explicit "en" selects English, and any other non-empty locale selects Chinese. Only an
     * empty locale consults the system default: with currentLocale "", a system language of "en"
     * gives English and "fr" gives Chinese.
     */
    private static boolean isEnglish() {
        if ("en".equals(currentLocale)) return true;
        if (!currentLocale.isEmpty()) return false;
        String lang = Locale.getDefault().getLanguage();
        return lang != null && lang.toLowerCase().startsWith("en");
    }

    private static String localeText(String zh, String en) {
        return isEnglish() ? en : zh;
    }

    /**
     * Only the final on and off states are handled; the transitional states fall through the
     * switch. Turning off clears unfetched results and stops the scan. Turning on calls
     * startBleScan, which re-fetches the scanner only if it is still null.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "Bluetooth turned ON, restarting scan");
                        startBleScan();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.w(TAG, "Bluetooth turned OFF");
                        deviceQueue.clear();
                        stopScan();
                        break;
                }
            }
        }
    };

    /**
     * Single and batch deliveries both go through processScanResult; with the zero report delay
     * set in startBleScan, results arrive one at a time.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "onScanResult: callbackType=" + callbackType + ", queueSize=" + deviceQueue.size());
            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "onBatchScanResults: count=" + (results != null ? results.size() : 0));
            if (results != null) {
                for (ScanResult result : results) {
                    processScanResult(result);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed: errorCode=" + errorCode);
            isScanning = false;
            retryScan();
        }
    };

    /**
     * Each callback adds a new entry and nothing is deduplicated by address, so a device that
     * advertises repeatedly appears many times between fetches.
     */
    private void processScanResult(ScanResult result) {
        if (result == null) return;

        BluetoothDevice device = result.getDevice();
        if (device == null) return;

        String deviceId = device.getAddress();
        String name = device.getName();

        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceId", deviceId);
        deviceInfo.put("name", name != null ? name : "");
        deviceInfo.put("RSSI", result.getRssi());
        // This is wall-clock time in ms when the result was handled, not the ScanResult's own
        // timestamp.
        deviceInfo.put("timestamp", System.currentTimeMillis());

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            byte[] bytes = scanRecord.getBytes();
            deviceInfo.put("advertisData", bytesToHex(bytes));

            String manufacturerHex = parseManufacturerData(scanRecord);
            deviceInfo.put("manufacturerDataHex", manufacturerHex != null ? manufacturerHex : "");
        } else {
            deviceInfo.put("advertisData", "");
            deviceInfo.put("manufacturerDataHex", "");
        }

        // When the cap is reached, the head is polled before the new entry is offered. With 500
        // entries queued, one is removed and one is added, so the size stays at 500.
        if (deviceQueue.size() >= MAX_QUEUE_SIZE) {
            deviceQueue.poll();
        }
        deviceQueue.offer(deviceInfo);

        String safeName = name != null ? name : "";
        Log.d(TAG, "Device added: name=\"" + safeName + "\", addr=" + deviceId + ", queue=" + deviceQueue.size());
    }

    /**
     * Each entry is written as a 4-digit lowercase company id, a colon and the payload hex, with
     * entries separated by spaces. For example, id 0x0123 with bytes {0x0A, 0xFF} gives
     * "0123:0aff". Null is returned when there is no manufacturer data, and the caller stores that
     * as "".
     */
    private String parseManufacturerData(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerDataMap = scanRecord.getManufacturerSpecificData();
        if (manufacturerDataMap == null || manufacturerDataMap.size() == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < manufacturerDataMap.size(); i++) {
            int companyId = manufacturerDataMap.keyAt(i);
            byte[] data = manufacturerDataMap.valueAt(i);
            if (sb.length() > 0) sb.append(" ");
            sb.append(String.format("%04x:", companyId));
            sb.append(bytesToHex(data));
        }
        return sb.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        // Null and empty arrays both return "", so the map values are never null.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255. Without it, (byte)-1 would
            // print as "ffffffff" instead of "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 从队列排空所有设备（供 JS 后台请求拉取设备列表）。
     */
    public static List<Map<String, Object>> fetchDevices() {
        // The queue is drained by polling until it is empty rather than by copying and clearing.
        // An entry offered by a scan callback during the drain is either returned now or kept for
        // the next call, so none is lost between the two steps.
        List<Map<String, Object>> result = new ArrayList<>();
        int before = deviceQueue.size();
        Map<String, Object> item;
        while ((item = deviceQueue.poll()) != null) {
            result.add(item);
        }
        Log.d(TAG, "fetchDevices: queue had " + before + ", returning " + result.size());
        return result;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, localeText("TPMS后台扫描", "TPMS Background Scanning"),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(localeText("胎压监测设备后台扫描中", "Scanning for TPMS sensors in the background"));
            channel.setShowBadge(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent mainIntent;
        try {
            // The notification opens the UniApp entry activity when that class exists. Otherwise
            // it uses the app's launcher intent, or an empty Intent if the package has none.
            Class<?> pandoraEntry = Class.forName("io.dcloud.PandoraEntry");
            mainIntent = new Intent(this, pandoraEntry);
        } catch (ClassNotFoundException e) {
            mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (mainIntent == null) mainIntent = new Intent();
        }
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP together with CLEAR_TOP brings an existing activity to the front instead of
        // stacking a new instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12+ requires an explicit mutability flag on PendingIntents. FLAG_UPDATE_CURRENT
        // lets a rebuilt notification update the earlier PendingIntent with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0, mainIntent, flags);

        int smallIcon = getApplicationInfo().icon;
        // An app without an icon resource gets a system icon, since a notification needs a nonzero
        // small icon.
        if (smallIcon == 0) smallIcon = android.R.drawable.ic_dialog_info;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(localeText("胎压TPMS", "TPMS"))
               .setContentText(localeText("正在运行……", "Running..."))
               .setSmallIcon(smallIcon)
               .setOngoing(true)
               .setContentIntent(pi)
               .setPriority(Notification.PRIORITY_LOW);

        return builder.build();
    }

    private void startBleScan() {
        Log.d(TAG, "startBleScan: isScanning=" + isScanning);
        // The checks run in order. Already scanning does nothing. No scanner schedules a retry. A
        // disabled adapter returns without a retry and relies on the STATE_ON broadcast to restart
        // the scan.
        if (isScanning) {
            Log.d(TAG, "  skipped (already scanning)");
            return;
        }

        if (bluetoothLeScanner == null) {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a != null) bluetoothLeScanner = a.getBluetoothLeScanner();
        }

        if (bluetoothLeScanner == null) {
            Log.e(TAG, "BluetoothLeScanner is null, cannot start scan");
            retryScan();
            return;
        }

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is disabled, cannot start scan");
            return;
        }

        try {
            // Low latency, all-matches callbacks, aggressive matching and a zero report delay
            // together deliver every matching advertisement immediately as a separate callback.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build();

            List<ScanFilter> filters = new ArrayList<>();
            // Only advertisements that carry this service UUID are reported, so the queue holds
            // only matching devices.
            ScanFilter serviceFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString("0000A828-0000-1000-8000-00805F9B34FB")))
                    .build();
            filters.add(serviceFilter);

            bluetoothLeScanner.startScan(filters, settings, scanCallback);
            // State changes only after startScan returns without throwing; a failure that happens
            // later arrives through onScanFailed.
            isScanning = true;
            retryCount = 0;

            schedulePeriodicRestart();
            Log.i(TAG, "=== BLE scan STARTED successfully ===");
        } catch (SecurityException e) {
            Log.e(TAG, "startScan SECURITY ERROR (permission denied): " + e.getMessage());
            retryScan();
        } catch (Exception e) {
            Log.e(TAG, "startScan failed with exception: " + e.getMessage());
            e.printStackTrace();
            retryScan();
        }
    }

    private void stopScan() {
        // It does nothing when idle or when there is no scanner, so the calls from onDestroy, the
        // receiver and the periodic runnable can overlap without stopping twice.
        if (!isScanning || bluetoothLeScanner == null) return;
        cancelPeriodicRestart();
        try {
            bluetoothLeScanner.stopScan(scanCallback);
            Log.i(TAG, "BLE scan stopped");
        } catch (Exception e) {
            Log.e(TAG, "stopScan error: " + e.getMessage());
        } finally {
            // The flag is cleared even if stopScan throws, so the next startBleScan is not
            // skipped.
            isScanning = false;
        }
    }

    private void retryScan() {
        isScanning = false;
        // Each failure retries after 2 s. After MAX_RETRY failures the code waits 10 s and starts
        // a new round with the counter reset, so retries go on until the service is destroyed.
        if (retryCount >= MAX_RETRY) {
            Log.e(TAG, "Max retries (" + MAX_RETRY + ") reached, waiting 10s");
            retryCount = 0;
            mainHandler.postDelayed(this::startBleScan, 10000);
            return;
        }
        retryCount++;
        // Attempts 1 to 5 each wait 2 s. The sixth consecutive failure finds retryCount at 5,
        // resets it and waits 10 s.
        long delay = 2000;
        Log.w(TAG, "Retrying scan in " + (delay / 1000) + "s (attempt " + retryCount + "/" + MAX_RETRY + ")");
        mainHandler.postDelayed(this::startBleScan, delay);
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TPMS:BleBgScan");
                wakeLock.acquire();
                Log.i(TAG, "WakeLock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "WakeLock failed: " + e.getMessage());
        }
    }

    private void releaseWakeLock() {
        // The null check covers the case where acquireWakeLock failed or never created a lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.i(TAG, "WakeLock released");
            } catch (Exception e) {
                Log.e(TAG, "WakeLock release failed: " + e.getMessage());
            }
            wakeLock = null;
        }
    }

    private void schedulePeriodicRestart() {
        // Cancelling first keeps repeated starts from stacking several pending restart runnables.
        cancelPeriodicRestart();
        // stopScan cancels and clears this runnable, and the startBleScan 500 ms later schedules a
        // new one only if the start succeeds. At most one periodic runnable is pending at a time.
        periodicRestartRunnable = () -> {
            Log.i(TAG, "Periodic scan restart...");
            stopScan();
            mainHandler.postDelayed(() -> startBleScan(), 500);
        };
        mainHandler.postDelayed(periodicRestartRunnable, PERIODIC_RESTART_MS);
        Log.d(TAG, "Periodic restart scheduled in " + PERIODIC_RESTART_MS + "ms");
    }

    private void cancelPeriodicRestart() {
        if (periodicRestartRunnable != null) {
            // This removes only the pending periodic runnable, not a 500 ms restart it has already
            // posted; onDestroy clears that restart separately.
            mainHandler.removeCallbacks(periodicRestartRunnable);
            periodicRestartRunnable = null;
            Log.d(TAG, "Periodic restart cancelled");
        }
    }
}
