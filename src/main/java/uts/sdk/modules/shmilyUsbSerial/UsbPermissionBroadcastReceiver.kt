/*
 * Handles the answer to a USB permission request. The receiver unregisters itself, then reads the
 * device and the grant flag from the intent. On a grant it opens the port with the devicePort and
 * deviceConnectOptions already saved on UsbSerial. A refusal or a missing device is passed to
 * globalConnectCallback, when set, and also shown as a long toast.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast

import io.dcloud.uts.UTSAndroid

class UsbPermissionBroadcastReceiver(private val outerSerial: UsbSerial) : BroadcastReceiver() {
    override fun onReceive(_context: Context, intent: Intent) {
        val action = intent.action
        if (ACTION_USB_PERMISSION == action) {
            // One answer per request: unregistered first, so connect can register it again.
            UTSAndroid.getUniActivity()!!.unregisterReceiver(outerSerial.usbPermissionReceiver)
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            // A missing grant extra counts as a refusal because of the false default.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (granted) {
                // A grant without a device in the extras is reported as a permission failure.
                if (device == null) {
                    if (outerSerial.globalConnectCallback != null) {
                        outerSerial.globalConnectCallback?.invoke(IOperData(null, false, "获取USB权限失败"));
                    }
                    Toast.makeText(UTSAndroid.appContext, "获取USB权限失败", Toast.LENGTH_LONG).show();
                   return
                }
              // Opens with the saved port and options; a failure goes to the connect callback, as in
              // connect.
              if(outerSerial.deviceConnectOptions != null){
                  try {
                      outerSerial.openUsbDevice(outerSerial.devicePort,outerSerial.deviceConnectOptions!!);
                  } catch (e: Exception) {
                      // The exception message is appended to the prefix, so a null message appears
                      // as the text null.
                      outerSerial.globalConnectCallback?.invoke(IOperData(null, false, "未知异常:" + e.message))
                  }
                  // When deviceConnectOptions is null, the granted branch ends without opening
                  // anything or reporting.
                  return
              }
            } else {
                // A refusal sends the callback the same failure text as a missing device, while
                // the toast uses a separate denial message.
                if (outerSerial.globalConnectCallback != null) {
                    outerSerial.globalConnectCallback?.invoke(IOperData(null, false, "获取USB权限失败"));
                }
                Toast.makeText(UTSAndroid.appContext, "USB权限被拒绝", Toast.LENGTH_LONG).show();
            }
        }
    }
}
