package com.bravario.foreground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HexFormat;

/**
 * Example: the uni-app host's part for the foreground BLE scan plug-in, under Robolectric as
 * Android's stand-in. Run it with
 * {@code mvn -q test -Dtest=ForegroundExample -Dble="address,rssi,advertisementHex;..."}.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundExample {
    /** A TPMS sensor's advertisement: flags, service UUID A828, manufacturer 0x0123 data, name. */
    static final String TPMS_AD = "020106" + "0303" + "28a8" + "07ff" + "2301" + "0102a0b0" + "05095450" + "4d53";
    private static final String DEFAULT_BLE = "C0:00:00:00:00:01,-58," + TPMS_AD + ";C0:00:00:00:00:02,-71,0201060303" + "28a8";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ForegroundModule module = new ForegroundModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        System.out.println("isAvailable: " + module.isAvailable());
        module.startService();
        ServiceController<ForegroundService> service = runRequestedService();
        System.out.println("service started in the foreground: " + (shadowOf(service.get()).getLastForegroundNotification() != null));

        String ble = System.getProperty("ble", "");
        for (String advertisement : (ble.isEmpty() ? DEFAULT_BLE : ble).split(";")) {
            String[] fields = advertisement.split(",");
            advertise(fields[0].trim(), Integer.parseInt(fields[1].trim()), fields[2].trim());
        }
        System.out.println("fetchDevices: " + module.fetchDevices().toJSONString());

        module.stopService();
        runRequestedService(service);
        System.out.println("service stopped: " + shadowOf(service.get()).isStoppedBySelf());
    }

    /** Android's part: creates the service that the module asked for and hands it the intent. */
    static ServiceController<ForegroundService> runRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** Android's part for a running service: the next intent, and onDestroy once it stopped itself. */
    static void runRequestedService(ServiceController<ForegroundService> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(intent).startCommand(0, 2);
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    }

    /** The Bluetooth stack's part: one advertisement to the scan callback that the service registered. */
    static void advertise(String address, int rssi, String advertisementHex) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(HexFormat.of().parseHex(advertisementHex));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
