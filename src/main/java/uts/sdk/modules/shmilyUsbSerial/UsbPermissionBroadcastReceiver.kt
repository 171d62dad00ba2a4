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
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (granted) {
                // Permission granted without a device extra is still reported as a permission
                // failure.
                if (device == null) {
                    if (outerSerial.globalConnectCallback != null) {
                        outerSerial.globalConnectCallback?.invoke(IOperData(null, false, "获取USB权限失败"));
                    }
                    Toast.makeText(UTSAndroid.appContext, "获取USB权限失败", Toast.LENGTH_LONG).show();
                   return
                }
              // Opens with the saved port and options, then unregisters itself so later permission
              // broadcasts are not delivered here.
              if(outerSerial.deviceConnectOptions != null){
                  outerSerial.openUsbDevice(outerSerial.devicePort,outerSerial.deviceConnectOptions!!);
                  UTSAndroid.getUniActivity()!!.unregisterReceiver(outerSerial.usbPermissionReceiver as BroadcastReceiver?)
                  return
              }
            } else {
                if (outerSerial.globalConnectCallback != null) {
                    outerSerial.globalConnectCallback?.invoke(IOperData(null, false, "获取USB权限失败"));
                }
                Toast.makeText(UTSAndroid.appContext, "USB权限被拒绝", Toast.LENGTH_LONG).show();
            }
        }
    }
}
