/*
 * Robolectric tests that drive ForegroundModule the way the uni-app host does, and play Android's
 * part for ForegroundService through the ForegroundExample helpers. start() calls
 * module.startService(), which only leaves a started-service intent behind. runRequestedService()
 * then takes that intent and creates the service, so the two calls must come in that order. The
 * tests cover: the foreground notification, wake lock, Bluetooth receiver and scan filter; the
 * result queue that fetchDevices() drains; the locale kept in SharedPreferences; and Bluetooth
 * state broadcasts. Scan retry and restart timing run on the main looper. The service field links
 * start() to the @After hook, which destroys whatever is still running.
 */
package com.bravario.foreground;

import static com.bravario.foreground.ForegroundExample.TPMS_AD;
import static com.bravario.foreground.ForegroundExample.advertise;
import static com.bravario.foreground.ForegroundExample.runRequestedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ForegroundModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ForegroundModule module = new ForegroundModule();
    /**
     * Set by start(). Tests that stop the service themselves set it back to null, so
     * destroyService() does not destroy a service that runRequestedService(service) already
     * destroyed.
     */
    private ServiceController<ForegroundService> service;

    @Before
    public void hostAndBluetoothOn() {
        module.mUniSDKInstance = new UniModule.UniSDKInstance(app);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void destroyService() {
        if (service != null) service.destroy();
    }

    /**
     * The module's startService() only records an intent. runRequestedService() takes it with
     * getNextStartedService() and runs create() and startCommand(), so calling it first would find
     * no intent.
     */
    private ForegroundService start() {
        module.startService();
        service = runRequestedService();
        return service.get();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private String notificationText() {
        // 65432 is the id that the foreground notification is posted under, as asserted in
        // startServiceRunsTheForegroundScan, so this reads the text the service last set.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(65432);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The shadow adapter's enabled flag is set to match the broadcast state, so the adapter and
     * the broadcast agree. Idling the main looper delivers the broadcast to the service's receiver
     * before the caller asserts.
     */
    private void bluetoothState(int state) {
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isAvailableFindsTheService() {
        assertTrue(module.isAvailable());
    }

    @Test
    public void startServiceRunsTheForegroundScan() {
        ForegroundService running = start();

        assertEquals(65432, shadowOf(running).getLastForegroundNotificationId());
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("tpms_ble_bg", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("tpms_ble_bg"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(ParcelUuid.fromString("0000A828-0000-1000-8000-00805F9B34FB"), scan.scanFilters().get(0).getServiceUuid());
    }

    @Test
    public void withoutSdkInstanceTheApplicationContextStartsAndStops() {
        // With no SDK instance, the service must still start and stop through the application
        // context.
        module.mUniSDKInstance = null;
        ForegroundService running = start();
        assertEquals(1, scanner().getActiveScans().size());

        module.stopService();
        runRequestedService(service);
        // runRequestedService(service) already destroyed the self-stopped service, so clearing the
        // field keeps @After from destroying it again.
        service = null;
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void fetchDevicesDrainsTheQueuedResults() {
        start();
        advertise("C0:00:00:00:00:01", -58, TPMS_AD);

        JSONArray devices = module.fetchDevices();
        assertEquals(1, devices.size());
        JSONObject device = devices.getJSONObject(0);
        // Each queued device has exactly six keys, so any added or renamed key fails here.
        assertEquals(6, device.size());
        assertEquals("C0:00:00:00:00:01", device.get("deviceId"));
        assertEquals("", device.get("name"));
        assertEquals(-58, device.get("RSSI"));
        assertTrue(device.get("timestamp") instanceof Long);
        assertEquals(TPMS_AD, device.get("advertisData"));
        // In TPMS_AD the manufacturer field is "07ff 2301 0102a0b0": length 7, type 0xff, then the
        // company id 0x0123 in little-endian byte order, then the data. It is reported as the id
        // in four lower-case hex digits, a colon, and the data in hex.
        assertEquals("0123:0102a0b0", device.get("manufacturerDataHex"));
        // A second fetch finds the queue empty, so fetchDevices() removes what it returns.
        assertEquals("[]", module.fetchDevices().toJSONString());
    }

    @Test
    public void manufacturerDataAndHexFormats() {
        start();
        // Two manufacturer fields, "04ff4c00ff" (id 0x004c, data ff) and "04ff23010a" (id 0x0123,
        // data 0a), are joined with a space. The second advertisement has no manufacturer field
        // and gives an empty string.
        advertise("C0:00:00:00:00:01", -60, "0201ff" + "04ff4c00" + "ff" + "04ff2301" + "0a");
        advertise("C0:00:00:00:00:02", -60, "0303" + "28a8");

        JSONArray devices = module.fetchDevices();
        assertEquals("004c:ff 0123:0a", devices.getJSONObject(0).get("manufacturerDataHex"));
        assertEquals("0201ff04ff4c00ff04ff23010a", devices.getJSONObject(0).get("advertisData"));
        assertEquals("", devices.getJSONObject(1).get("manufacturerDataHex"));
    }

    @Test
    public void queueKeepsTheNewest500() {
        start();
        // Addresses come from i: the high byte is i >> 8 and the low byte is i & 0xFF. For i = 500
        // (0x01F4) that gives C0:00:00:00:01:F4. Of the 501 results the first (i = 0) is dropped,
        // so index 0 holds i = 1.
        for (int i = 0; i < 501; i++) {
            advertise(String.format("C0:00:00:00:%02X:%02X", i >> 8, i & 0xFF), -60, TPMS_AD);
        }

        JSONArray devices = module.fetchDevices();
        assertEquals(500, devices.size());
        assertEquals("C0:00:00:00:00:01", devices.getJSONObject(0).get("deviceId"));
        assertEquals("C0:00:00:00:01:F4", devices.getJSONObject(499).get("deviceId"));
    }

    @Test
    public void stopServiceStopsScanWakeLockAndQueue() {
        ForegroundService running = start();
        advertise("C0:00:00:00:00:01", -58, TPMS_AD);

        module.stopService();
        runRequestedService(service);
        service = null;

        assertTrue(shadowOf(running).isForegroundStopped());
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertTrue(scanner().getActiveScans().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, module.fetchDevices().size());
    }

    @Test
    public void localeSetsTheNotificationLanguageAndIsKept() {
        // The default locale is Chinese and no locale was stored yet, so the first notification is
        // in Chinese.
        Locale.setDefault(Locale.CHINESE);
        start();
        assertEquals("正在运行……", notificationText());

        // A later start command with a "locale" extra changes the text at once and stores the
        // value under "locale" in the "tpms_foreground" preferences.
        service.withIntent(new Intent().putExtra("locale", "en")).startCommand(0, 2);
        assertEquals("Running...", notificationText());
        assertEquals("en", app.getSharedPreferences("tpms_foreground", 0).getString("locale", null));

        service.destroy();
        // After a restart with no extra, the stored "en" wins over the Chinese default locale.
        start();
        assertEquals("Running...", notificationText());

        // "zh-TW" gives the same Chinese text as Locale.CHINESE.
        service.withIntent(new Intent().putExtra("locale", "zh-TW")).startCommand(0, 3);
        assertEquals("正在运行……", notificationText());
    }

    @Test
    public void bluetoothOffClearsAndStopsAndOnRestarts() {
        start();
        advertise("C0:00:00:00:00:01", -58, TPMS_AD);

        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(0, module.fetchDevices().size());

        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void failedScanRetriesAfterTwoSecondsAndScanRestartsEvery20() {
        start();
        // The Bluetooth stack drops the scan and reports the failure.
        ScanCallback callback = scanner().getActiveScans().get(0).scanCallback();
        // Removing the callback from the shadow scanner stands for the stack dropping the scan, so
        // the active-scan list shows only scans the service starts again.
        adapter.getBluetoothLeScanner().stopScan(callback);
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        // The retry waits 2000 ms: at 1999 ms no scan is active, and 1 ms later one is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(scanner().getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, scanner().getActiveScans().size());

        // 20000 ms after that retry the periodic restart stops the scan, and it starts again 500
        // ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertTrue(scanner().getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void stoppedServiceStartsNoPendingScan() {
        // Destroyed within 500 ms of a periodic restart's stop.
        start();
        // After 20000 ms the periodic stop has run. Destroying the service inside the 500 ms gap
        // must cancel the pending restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scanner().getActiveScans().isEmpty());

        // Destroyed with a retry pending after a scan failure.
        start();
        ScanCallback callback = scanner().getActiveScans().get(0).scanCallback();
        adapter.getBluetoothLeScanner().stopScan(callback);
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        service.destroy();
        service = null;
        // The 2000 ms retry queued by the failure must not fire after the service is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(scanner().getActiveScans().isEmpty());
    }
}
