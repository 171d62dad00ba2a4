/*
 * Forwards USB attach and detach broadcasts to UsbSerial.globalUsbAttachCallback as true or false;
 * any other action is ignored, and nothing is called while that callback is null.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

class DeviceAttachBroadcastReceiver(private val outerSerial: UsbSerial) : BroadcastReceiver() {

    override fun onReceive(_context: Context, intent: Intent) {
        val action = intent.action
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
            // The field is checked here and read again in the call, so a callback cleared in
            // between is simply skipped.
            if (outerSerial.globalUsbAttachCallback != null) {
                outerSerial.globalUsbAttachCallback?.invoke(true);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
            if (outerSerial.globalUsbAttachCallback != null) {
                outerSerial.globalUsbAttachCallback?.invoke(false);
            }

        }
    }
}
