/*
 * Receives data and run errors from SerialInputOutputManager on behalf of UsbSerial. Incoming
 * bytes become hex text, which may then pass through UsbSerial.hexToAscii, and the result goes to
 * globalMsgCallback on the main dispatcher. A run error ends in a silent return, a close report or
 * a disconnect.
 */
package uts.sdk.modules.shmilyUsbSerial

import com.hoho.android.usbserial.util.HexDump
import com.hoho.android.usbserial.util.SerialInputOutputManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

class MyListener(private val outerSerial: UsbSerial) : SerialInputOutputManager.Listener {
    override fun onNewData(data: ByteArray) {
        if (outerSerial.globalMsgCallback == null) {
            return
        }
        // Copied to a local so the posted block keeps this callback even if the field changes
        // before it runs.
        val globalMsgCallback = outerSerial.globalMsgCallback!!
        val type = outerSerial.dataType;
        val msg = HexDump.toHexString(data)
        // Only the exact text HEX delivers raw hex; any other dataType goes through hexToAscii.
        // For example, bytes 0x41 0x0A give the hex text 410A.
        if (type == "HEX") {
            UTSAndroid.getDispatcher("main").async({
                globalMsgCallback.invoke(msg);
            }, null);

        } else {
            val dataAscII = UsbSerial.hexToAscii(msg);
            UTSAndroid.getDispatcher("main").async({
                globalMsgCallback.invoke(dataAscII);
            }, null);
        }
    }

    override fun onRunError(e: Exception) {
        console.log(e);
        if (outerSerial.globalCloseCallback == null) {
            // The message Connection closed is treated as an expected close rather than a failure.
            if (e.message == "Connection closed") {
                return
            }
            outerSerial.disconnect(null)
            return
        }
        val closeCallback = outerSerial.globalCloseCallback!!;
        // With a close callback set, an expected close is reported to it as success instead of
        // disconnecting.
        if (e.message == "Connection closed") {
            closeCallback.invoke(IOperData(null, true, "设备关闭成功"))
            return
        }
        // Any other error disconnects and hands the close callback along.
        outerSerial.disconnect(closeCallback)
    }
}
