/*
 * Robolectric tests of UsbSerialByJs over a LoopbackUsbAdapter, which returns what is written to
 * the port. Setup attaches a device with vendor 6790 and product 29987, created with true, which
 * connect() opens without a permission answer. Devices attached with false wait for
 * answerPermission(). Results reach the tests through UTS callbacks and IOperData values, checked
 * by their msg text. Reads from subscribeByJs come from a reader thread, so the tests run the main
 * looper with idleUntil() until the callback has fired. Each test disconnects in @After, so no
 * open port or reader thread carries over.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.usb.LoopbackUsbAdapter

@RunWith(RobolectricTestRunner::class)
class UsbSerialByJsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: LoopbackUsbAdapter
    private lateinit var serial: UsbSerialByJs
    /**
     * Callbacks can arrive from the reader thread while the test reads the list, so it is
     * synchronized. messages() also locks it while mapping, because iterating a
     * Collections.synchronizedList needs the caller to hold the lock.
     */
    private val results: MutableList<Any?> = Collections.synchronizedList(ArrayList())

    @Before
    fun attachAdapter() {
        startHost()
        // The final true makes this device open at once. The other tests attach devices with false
        // to test the permission path.
        adapter = LoopbackUsbAdapter.attach(app, 6790, 29987, true)
        serial = UsbSerialByJs()
    }

    @After
    fun closePort() {
        serial.disconnectByJs(null)
    }

    private fun record() = jsCallback { results.add(it) }

    private fun messages() = synchronized(results) { results.map { (it as IOperData).msg } }

    /**
     * The defaults match the device attached in setup.
     */
    private fun connect(vendorId: Int = 6790, productId: Int = 29987) =
        serial.connectByJs(connectOptions(vendorId, productId), record())

    private fun attached(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun getDeviceListByJsListsAttachedDevices() {
        val device = serial.getDeviceListByJs().single()
        assertEquals(adapter.device.deviceName, device.deviceName)
        assertEquals(adapter.device.deviceId, device.deviceId)
        assertEquals(6790, device.vendorId)
        assertEquals(29987, device.productId)
        assertEquals("Loopback serial", device.productName)
    }

    @Test
    fun connectByJsOpensWithTheLineSettings() {
        serial.connectByJs(connectOptions(6790, 29987).apply { baudRate = 9600; dataBits = 7; stopBits = 2; parity = 2 }, record())
        assertTrue(serial.isConnectByJs())
        // 9600 little-endian, two stop bits, even parity, seven data bits.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x25, 0, 0, 2, 2, 7), adapter.lineCoding())

        // A second connect while the port is open gives a different message ("设备已打开") and does not
        // reopen the port.
        connect()
        assertEquals(listOf("设备打开成功", "设备已打开"), messages())
    }

    @Test
    fun connectByJsAsksForPermissionAndOpensWhenGranted() {
        // Without permission, connect sends nothing to the callback and leaves the port closed
        // until the permission broadcast arrives.
        val other = LoopbackUsbAdapter.attach(app, 1155, 22336, false)
        connect(1155, 22336)
        assertFalse(serial.isConnectByJs())
        assertTrue(results.isEmpty())

        answerPermission(other.device, true)
        assertEquals(listOf("设备打开成功"), messages())
        assertTrue(serial.isConnectByJs())
    }

    @Test
    fun connectByJsReportsRefusalAndMissingDevices() {
        val other = LoopbackUsbAdapter.attach(app, 1155, 22336, false)
        connect(1155, 22336)
        answerPermission(other.device, false)
        // A refusal shows a toast and sends the callback the first message asserted below.
        assertEquals("USB权限被拒绝", ShadowToast.getTextOfLatestToast())

        // The callback gets the same no-device message for an unknown vendor and product and for a
        // device that was unplugged.
        connect(1, 2)
        adapter.unplug()
        connect()
        assertEquals(listOf("获取USB权限失败", "未找到串口设备或没有驱动", "未找到串口设备或没有驱动"), messages())
        assertFalse(serial.isConnectByJs())
    }

    @Test
    fun connectByJsReportsLineSettingsThePortRefusesAndClosesIt() {
        // Stop bits 4 make setParameters throw IllegalArgumentException. The connect path reports
        // it with the "未知异常:" prefix and closes the connection, which is why the file descriptor
        // is -1.
        serial.connectByJs(connectOptions(6790, 29987).apply { stopBits = 4 }, record())
        assertFalse(serial.isConnectByJs())
        assertEquals(-1, serial.mUsbConnection!!.fileDescriptor)

        val other = LoopbackUsbAdapter.attach(app, 1155, 22336, false)
        serial.connectByJs(connectOptions(1155, 22336).apply { stopBits = 4 }, record())
        answerPermission(other.device, true)
        assertEquals(listOf("未知异常:Invalid stop bits: 4", "未知异常:Invalid stop bits: 4"), messages())
        assertEquals(-1, serial.mUsbConnection!!.fileDescriptor)
        // After a permission answer that ends in failure, the permission receiver is no longer
        // registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(ACTION_USB_PERMISSION)))
    }

    @Test
    fun openUsbDeviceByJsOpensTheCallersPort() {
        connect(1, 2)
        // A null port gives the no-device message. The port found by the default prober opens.
        serial.openUsbDeviceByJs(null, connectOptions(6790, 29987))
        val port = UsbSerialProber.getDefaultProber().findAllDrivers(app.getSystemService(UsbManager::class.java)).single().getPorts()[0]
        serial.openUsbDeviceByJs(port, connectOptions(6790, 29987))

        assertEquals(listOf("未找到串口设备或没有驱动", "未找到串口设备或没有驱动", "设备打开成功"), messages())
        assertTrue(serial.isConnectByJs())
    }

    @Test
    fun sendAndReadFollowTheCrlfRuleAndDataType() {
        connect()
        // Text without a newline gets "\r\n" added. "a\nb", which has one, is sent unchanged.
        serial.sendBytesByJs("AT")
        assertEquals("AT\r\n", serial.readByJs("ASCII").data)
        serial.sendBytesByJs("a\nb")
        assertEquals("a\nb", serial.readByJs("ASCII").data)
        // Hex input is read case-insensitively and separated by spaces. readByJs("HEX") returns
        // upper-case bytes separated by spaces.
        serial.sendHexByJs("0A ff")
        val read = serial.readByJs("HEX")
        assertEquals("0A FF", read.data)
        assertEquals("读取成功", read.msg)
    }

    @Test
    fun readByJsWithNothingToReadOrNoPort() {
        assertEquals("设备未打开，请先打开设备", serial.readByJs("ASCII").msg)
        connect()
        // An open port with nothing waiting gives success and an empty string, not a failure.
        val read = serial.readByJs("ASCII")
        assertTrue(read.success)
        assertEquals("", read.data)
    }

    @Test
    fun closedPortSendsNothingAndHasNoPacketSize() {
        // -1 means no open port. Once connected, the size is the adapter's MAX_PACKET_SIZE.
        assertEquals(-1, serial.getMaxPacketSizeByJs())
        connect()
        serial.disconnectByJs(null)
        serial.sendBytesByJs("AT")
        assertEquals("设备未打开", ShadowToast.getTextOfLatestToast())
        assertFalse(serial.setDTRByJs(true))
        assertFalse(serial.getCTSByJs())

        connect()
        assertEquals(LoopbackUsbAdapter.MAX_PACKET_SIZE, serial.getMaxPacketSizeByJs())
        assertEquals("", serial.readByJs("ASCII").data)
    }

    @Test
    fun subscribeByJsDeliversUntilUnsubscribed() {
        connect()
        val received = StringBuffer()
        // With a buffer size of 4, five bytes arrive as one 4-byte chunk and one 1-byte chunk. Hex
        // here has no spaces, unlike readByJs.
        val subscribed = serial.subscribeByJs(readOptions("HEX", 4), jsCallback {
            assertTrue(Looper.getMainLooper().isCurrentThread)
            received.append(it).append("|")
        })
        assertEquals("订阅成功", subscribed.msg)
        serial.sendHexByJs("01 02 03 04 05")
        // The reader thread hands data to the main looper, so the callback only runs when
        // idleUntil() idles the looper.
        idleUntil { received.contains("05") }
        assertEquals("01020304|05|", received.toString())

        serial.unsubscribeByJs()
        serial.sendBytesByJs("late")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("01020304|05|", received.toString())
        // After unsubscribing, incoming data stays in the port and readByJs() can still read it.
        assertEquals("late\r\n", serial.readByJs("ASCII").data)
    }

    @Test
    fun subscribeByJsAsText() {
        connect()
        val received = StringBuffer()
        serial.subscribeByJs(readOptions("ASCII"), jsCallback { received.append(it) })
        serial.sendBytesByJs("hi")
        idleUntil { received.endsWith("\n") }
        assertEquals("hi\r\n", received.toString())
    }

    @Test
    fun registerUsbAttachByJsReportsAttachAndDetach() {
        serial.registerUsbAttachByJs(jsCallback { results.add(it) })
        attached(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        attached(UsbManager.ACTION_USB_DEVICE_DETACHED)
        serial.unregisterUsbAttachByJs()
        attached(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // An attach gives true and a detach gives false. Nothing arrives after unregistering.
        assertEquals(listOf<Any?>(true, false), results.toList())
    }

    @Test
    fun disconnectByJsClosesAndStopsReading() {
        connect()
        val received = StringBuffer()
        serial.subscribeByJs(readOptions("ASCII"), jsCallback { received.append(it) })
        serial.disconnectByJs(record())

        assertFalse(serial.isConnectByJs())
        assertEquals(listOf("设备打开成功", "设备关闭成功"), messages())
        // Disconnecting must also end the reader thread, which is found by its name.
        assertFalse(Thread.getAllStackTraces().keys.any { it.name == "SerialInputOutputManager" })
    }

    @Test
    fun readErrorWhileSubscribedClosesThePort() {
        connect()
        serial.setCloseCallbackByJs(record())
        serial.subscribeByJs(readOptions("ASCII"), jsCallback { })
        // Unplugging makes the subscribed reader fail, and that closes the port and calls the
        // close callback.
        adapter.unplug()
        idleUntil { messages().size > 1 }

        assertEquals(listOf("设备打开成功", "设备关闭成功"), messages())
        assertFalse(serial.isConnectByJs())
    }

    @Test
    fun controlLinesLoopBack() {
        connect()
        // The loopback ties DTR to DSR and RTS to CTS, so each get reflects the matching set.
        assertTrue(serial.setDTRByJs(true))
        assertTrue(serial.getDSRByJs())
        assertFalse(serial.getCTSByJs())
        assertTrue(serial.setRTSByJs(true))
        assertTrue(serial.setDTRByJs(false))
        assertFalse(serial.getDSRByJs())
        assertTrue(serial.getCTSByJs())
    }

    @Test
    fun hexHelpers() {
        // -1 is byte 0xFF, and an empty array gives an empty string.
        assertEquals("0A FF", UsbSerialByJs.bytesToHexByJs(byteArrayOf(0x0A, -1)))
        assertEquals("", UsbSerialByJs.bytesToHexByJs(ByteArray(0)))
        assertEquals("AB\n", UsbSerialByJs.hexToAsciiByJs("41 42 0a"))
    }
}
