/*
 * Stand-in for a USB serial adapter (a device): a loopback adapter. What is written to it comes back
 * on read, RTS comes back as CTS and DTR as DSR, and it keeps the last line coding. Its transfers run
 * through ShadowLoopbackUsbConnection, registered in robolectric.properties.
 */
package standin.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoopbackUsbAdapter {
    public static final int MAX_PACKET_SIZE = 64;
    private static final Map<String, LoopbackUsbAdapter> ATTACHED = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final UsbDevice device;
    private final UsbManager usbManager;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] lineCoding;
    private int controlLines;
    private boolean plugged = true;

    private LoopbackUsbAdapter(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /** Builds an adapter with one interface of a bulk IN and a bulk OUT endpoint and plugs it in. */
    public static LoopbackUsbAdapter attach(Context context, int vendorId, int productId, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0);
        UsbInterface dataInterface = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        dataInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "loopback", 0, 50);
        configuration.setInterfaces(new Parcelable[] {dataInterface});
        String name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "Loopback serial",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        LoopbackUsbAdapter adapter = new LoopbackUsbAdapter(usbManager, device);
        ATTACHED.put(name, adapter);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return adapter;
    }

    static LoopbackUsbAdapter of(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    /** Pulls the adapter out: it leaves the device list and every transfer to it fails. */
    public synchronized void unplug() {
        plugged = false;
        shadowOf(usbManager).removeUsbDevice(device);
        notifyAll();
    }

    public synchronized byte[] lineCoding() {
        return lineCoding;
    }

    synchronized boolean plugged() {
        return plugged;
    }

    synchronized int write(byte[] buffer, int offset, int length) {
        if (!plugged) return -1;
        pending.write(buffer, offset, length);
        notifyAll();
        return length;
    }

    /** Waits up to the timeout for data; -1 when none came, as Android reports a timed-out transfer. */
    synchronized int read(ShadowLoopbackUsbConnection connection, byte[] buffer, int offset, int length, int timeout) {
        long deadline = System.currentTimeMillis() + (timeout > 0 ? timeout : 60_000);
        try {
            while (plugged && connection.isOpen() && pending.size() == 0) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) return -1;
                wait(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (!plugged || !connection.isOpen()) return -1;
        byte[] data = pending.toByteArray();
        int count = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, count);
        pending.reset();
        pending.write(data, count, data.length - count);
        return count;
    }

    synchronized int control(int requestType, int request, int value, byte[] buffer, int length) {
        if (!plugged) return -1;
        if (requestType == UsbSerialPort.REQUEST_TYPE_CLASS_OUT && request == UsbSerialPort.SET_LINE_CODING && length == 7) {
            lineCoding = Arrays.copyOf(buffer, 7);
            return length;
        }
        if (requestType == UsbSerialPort.REQUEST_TYPE_CLASS_OUT && request == UsbSerialPort.SET_CONTROL_LINE_STATE) {
            controlLines = value;
            return 0;
        }
        if (requestType == UsbSerialPort.REQUEST_TYPE_VENDOR_IN && request == UsbSerialPort.GET_MODEM_STATUS && length >= 1) {
            // DTR comes back as DSR and RTS as CTS: the same bits.
            buffer[0] = (byte) controlLines;
            return 1;
        }
        return -1;
    }

    synchronized void wake() {
        notifyAll();
    }
}
