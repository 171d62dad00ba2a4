/*
 * Action string tagging USB permission answers, compared against in
 * UsbPermissionBroadcastReceiver.
 */
package uts.sdk.modules.shmilyUsbSerial

val ACTION_USB_PERMISSION: String = "uts.sdk.modules.shmilyUsbSerial.USB_PERMISSION";
