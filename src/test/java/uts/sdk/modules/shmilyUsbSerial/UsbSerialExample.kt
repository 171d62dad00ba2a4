package uts.sdk.modules.shmilyUsbSerial

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.usb.LoopbackUsbAdapter

/**
 * Example: the UTS host's part for the USB serial plug-in, over a loopback stand-in adapter, under
 * Robolectric as Android's stand-in. Run it with
 * `mvn -q test -Dtest=UsbSerialExample -Dsend="hello" -Dusb=vendorId,productId`.
 */
@RunWith(RobolectricTestRunner::class)
class UsbSerialExample {
    @Test
    fun run() {
        startHost()
        val (vendorId, productId) = (System.getProperty("usb") ?: "").ifEmpty { "6790,29987" }.split(",").map { it.trim().toInt() }
        val text = (System.getProperty("send") ?: "").ifEmpty { "hello" }
        val adapter = LoopbackUsbAdapter.attach(RuntimeEnvironment.getApplication(), vendorId, productId, false)
        val serial = UsbSerialByJs()

        serial.getDeviceListByJs().forEach { println("device: ${it.deviceName} id ${it.deviceId} vendor ${it.vendorId} product ${it.productId} ${it.productName}") }
        serial.connectByJs(connectOptions(vendorId, productId), jsCallback { println("connect: ${describe(it)}") })
        answerPermission(adapter.device, true)

        serial.sendBytesByJs(text)
        println("readByJs(ASCII): ${describe(serial.readByJs("ASCII"))}")
        serial.sendBytesByJs(text)
        println("readByJs(HEX): ${describe(serial.readByJs("HEX"))}")

        val received = StringBuilder()
        println("subscribeByJs: ${describe(serial.subscribeByJs(readOptions("ASCII"), jsCallback { received.append(it) }))}")
        serial.sendBytesByJs(text)
        idleUntil { received.endsWith("\r\n") }
        println("subscribed data: ${received.trim()}")

        serial.setRTSByJs(true)
        println("CTS after RTS on: ${serial.getCTSByJs()}")
        serial.disconnectByJs(jsCallback { println("disconnect: ${describe(it)}") })
    }
}

/** The host's part: the application context and the page's activity for UTSAndroid. */
fun startHost() {
    UTSAndroid.setHost(RuntimeEnvironment.getApplication(), Robolectric.buildActivity(Activity::class.java).setup().get())
}

/** A JS function as the host hands it to the plug-in. */
fun jsCallback(body: (Any?) -> Unit): UTSCallback = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
        body(args.firstOrNull())
        return null
    }
}

fun connectOptions(vendorId: Int, productId: Int) = IConnectOptionsJSONObject().apply {
    this.vendorId = vendorId
    this.productId = productId
    baudRate = 115200
    dataBits = 8
    stopBits = 1
    parity = 0
}

fun readOptions(dataType: String, bufferSize: Number? = null) = IReadOptionsJSONObject().apply {
    this.dataType = dataType
    setBufferSize(bufferSize)
}

fun describe(data: Any?): String = (data as IOperData).let { "{success: ${it.success}, msg: ${it.msg}, data: ${it.data}}" }

/** The system's part of requestPermission: it records the answer and sends it to the app. */
fun answerPermission(device: UsbDevice, granted: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    if (granted) app.getSystemService(UsbManager::class.java)!!.grantPermission(device)
    app.sendBroadcast(Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper, as the host's UI thread would, until the condition holds or 5 s pass. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
