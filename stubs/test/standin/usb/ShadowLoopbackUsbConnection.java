/*
 * Stand-in for a USB serial adapter (a device): the Robolectric shadow of UsbDeviceConnection that
 * carries a connection's transfers to its LoopbackUsbAdapter. Robolectric's own shadow never returns
 * data from a bulk read.
 */
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Routes each control and bulk transfer to the loopback adapter that matches the connection's
 * device; transfers fail with -1 once the connection is closed or the adapter unplugged, and close
 * wakes any read waiting on the adapter.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackUsbConnection {
    @RealObject private UsbDeviceConnection realConnection;
    private volatile boolean open = true;

    private LoopbackUsbAdapter adapter() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return LoopbackUsbAdapter.of(device);
    }

    boolean isOpen() {
        return open;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        LoopbackUsbAdapter adapter = adapter();
        return open && adapter != null && adapter.plugged();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return open;
    }

    @Implementation
    protected int getFileDescriptor() {
        // A fixed descriptor of 3 while open, unlike Android, which returns the connection's real
        // file descriptor.
        return open ? 3 : -1;
    }

    @Implementation
    protected void close() {
        open = false;
        LoopbackUsbAdapter adapter = adapter();
        if (adapter != null) adapter.wake();
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        LoopbackUsbAdapter adapter = adapter();
        return open && adapter != null ? adapter.control(requestType, request, value, buffer, length) : -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        LoopbackUsbAdapter adapter = adapter();
        if (!open || adapter == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return adapter.read(this, buffer, offset, length, timeout);
        }
        return adapter.write(buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
