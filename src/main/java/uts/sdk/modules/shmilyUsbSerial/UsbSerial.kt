/*
 * Drives a single USB serial port through the usb-serial-for-android library. connect looks for
 * the first port whose device matches a vendor and product ID, requests USB permission when it is
 * missing, then opens the port with the requested line settings. Once a port is open, mSerialPort
 * is the shared state that read, the send methods, the control-line methods and disconnect check,
 * directly or through isConnect. subscribe starts a SerialInputOutputManager over that port, and
 * stopTask tears it down again. Results come back as IOperData, either returned or passed to the
 * stored connect and close callbacks.
 */
package uts.sdk.modules.shmilyUsbSerial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Toast

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.HexDump
import com.hoho.android.usbserial.util.SerialInputOutputManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.ushr

import java.util.HashMap

open class UsbSerial {
	private var mSerialPort: UsbSerialPort? = null
	private var mUsbManager: UsbManager? = null
	private var mUsbIoManager: SerialInputOutputManager? = null
	/**
	 * Read buffer size for the SerialInputOutputManager; subscribe sets it just before startTask
	 * uses it.
	 */
	open var mReadBufferSize: Number = 0
	open var deviceConnectOptions: IConnectOptions? = null

	/**
	 * Set by subscribe and cleared to null by stopTask.
	 */
	open var globalMsgCallback: ((data: String) -> Unit)? = null

	open var globalUsbAttachCallback: ((isAttach: Boolean) -> Unit)? = null

	open var globalConnectCallback: ((opts: IOperData) -> Unit)? = null

	open var globalCloseCallback: ((opts: IOperData) -> Unit)? = null

	/**
	 * Only "HEX" makes read return spaced hex; any other value decodes bytes as ISO-8859-1. Both
	 * read and subscribe overwrite it.
	 */
	open var dataType : String = "ASCII"

	/**
	 * Both receivers are built once per instance and hold a reference to it, so the same objects
	 * are registered and unregistered.
	 */
	open var usbPermissionReceiver = UsbPermissionBroadcastReceiver(this)
	open var deviceAttachReceive = DeviceAttachBroadcastReceiver(this)

	constructor() {
		val appContext = UTSAndroid.getAppContext()
		if (appContext != null) {
			// If no app context exists, mUsbManager stays null; getDeviceList then returns an
			// empty array and connect reports that no device was found.
			this.mUsbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
		}
	}

	open fun getDeviceList(): UTSArray<IDeviceItem> {
		if (this.mUsbManager != null) {
			val deviceList = this.mUsbManager?.getDeviceList() as HashMap<String, UsbDevice>
			val deviceItems = UTSArray<IDeviceItem>()
			for ((_, device) in deviceList) {
				deviceItems.push(IDeviceItem(device.getDeviceName(), device.getDeviceId(), device.getVendorId(), device.getProductId(), device.getProductName()))
			}
			return deviceItems
		}
		return UTSArray<IDeviceItem>()
	}

	open fun isConnect(): Boolean {
		// Reads false both when no port was ever opened and after disconnect sets mSerialPort to
		// null.
		return this.mSerialPort?.isOpen() ?: false
	}

	private fun checkAndRequestUsbPermission(port: UsbSerialPort) {
		// The permission result comes back as an ACTION_USB_PERMISSION broadcast, which connect
		// registers usbPermissionReceiver for before calling this. The system fills in the device and
		// the answer, so from API 31 the intent is mutable, and explicit as API 34 requires of that.
		val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
		val permissionIntent = PendingIntent.getBroadcast(UTSAndroid.getAppContext(), 0, Intent(ACTION_USB_PERMISSION).setPackage(UTSAndroid.getAppContext()?.packageName), flags)
		this.mUsbManager!!.requestPermission(port.getDriver().getDevice(), permissionIntent)
	}
	open fun openUsbDevice(port: UsbSerialPort?, options: IConnectOptions) {
		if (port == null) {
			this.globalConnectCallback?.invoke(IOperData(null, false, "未找到串口设备或没有驱动"))
			return
		}
		// The connection is kept on the instance so that disconnect can close it separately from
		// the port.
		this.mUsbConnection = this.mUsbManager!!.openDevice(port.getDriver().getDevice())
		port.open(this.mUsbConnection)
		try {
			port.setParameters(options.baudRate.toInt(), options.dataBits.toInt(), options.stopBits.toInt(), options.parity.toInt())
		} catch (e: Exception) {
			// Line settings the port refuses close it again, with its connection.
			port.close()
			throw e
		}
		// mSerialPort is assigned only after setParameters succeeds, so a failed open never leaves
		// a half-configured port behind for the other methods.
		this.mSerialPort = port
		this.globalConnectCallback?.invoke(IOperData(null, true, "设备打开成功"))
	}
	open fun connect(options: IConnectOptions, callback: ((opts: IOperData) -> Unit)? = null) {
		this.globalConnectCallback = callback
		// Replacing the callback first means the "already open" answer goes to this caller, not to
		// an earlier one.
		if(this.isConnect()){
			this.globalConnectCallback?.invoke(IOperData(null, true, "设备已打开"))
			return
		}
		val port = findSerialPort(options.vendorId, options.productId);
		if (port == null || this.mUsbManager == null) {
			this.globalConnectCallback?.invoke(IOperData(null, false, "未找到串口设备或没有驱动"))
			return
		}

		try {
			val hasPermission = this.mUsbManager!!.hasPermission(port.getDriver().getDevice())
			// These values are stored before the permission branch returns, so they outlive this
			// call while the permission broadcast is pending.
			this.deviceConnectOptions = options
			this.devicePort = port
			if (!hasPermission) {
				var filter = IntentFilter(ACTION_USB_PERMISSION)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					UTSAndroid.getUniActivity()!!.registerReceiver(this.usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
				}else{
					UTSAndroid.getUniActivity()!!.registerReceiver(this.usbPermissionReceiver, filter)
				}
				this.checkAndRequestUsbPermission(port)
				return
			}
			this.openUsbDevice(port, options)
		} catch (e: Exception) {
			// This also catches the exception that openUsbDevice rethrows when the port rejects
			// its line settings.
			this.globalConnectCallback?.invoke(IOperData(null, false, "未知异常:" + e.message))
		}
	}

	private fun findSerialPort(vendorId: Number, productId: Number): UsbSerialPort? {
		var usbSerialPort: UsbSerialPort? = null;
		var availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(this.mUsbManager);
		if (availableDrivers.isEmpty()) {
			return null;
		}
		for (i in 0 until availableDrivers.size) {
			val driver = availableDrivers.get(i);
			for (portIndex in 0 until driver.getPorts().size) {
				val port = driver.getPorts().get(portIndex)
				// numberEquals compares the Int IDs with the Number arguments by value, so callers
				// may pass any numeric type.
				if (numberEquals(port.getDriver().getDevice().getVendorId(), vendorId) && numberEquals(port.getDriver().getDevice().getProductId(), productId)) {
					usbSerialPort = port;
					break;
				}
			}
			// The inner break only leaves the port loop, so this check stops the driver loop at
			// the first match.
			if (usbSerialPort != null) {
				break;
			}
		}
		return usbSerialPort;
	}

	private fun startTask() {
		// This guard makes a repeated subscribe keep the running manager, together with the buffer
		// size it started with.
		if (this.mUsbIoManager != null) {
			return
		}
		this.mUsbIoManager = SerialInputOutputManager(this.mSerialPort, MyListener(this))
		this.mUsbIoManager!!.setReadBufferSize(mReadBufferSize.toInt())
		this.mUsbIoManager!!.start()
	}

	private fun stopTask() {
		// The listener is detached before stop, so data arriving during shutdown is not delivered
		// to the listener.
		this.mUsbIoManager?.setListener(null);
		this.globalMsgCallback = null;
		this.mUsbIoManager?.stop();
		this.mUsbIoManager = null;
	}

	open fun read(dataType: String): IOperData {
		if (this.mSerialPort == null) {
			return IOperData(null, false, "设备未打开，请先打开设备")
		}
		try {
			this.dataType = dataType;
			// When the port is not open, getMaxPacketSize returns -1 and ByteArray(-1) throws,
			// which ends in the failure result below.
			var buf = ByteArray(this.getMaxPacketSize().toInt())
			// This blocks for up to 2000 ms. Only the first numBytesRead bytes are kept, so a read
			// with no data gives an empty string.
			val numBytesRead = this.mSerialPort!!.read(buf, 2000)

			var realData = buf.copyOf(numBytesRead)
			var msg : String?= ""
			if (this.dataType == "HEX") {
				msg = bytesToHex(realData);
			} else {
				// ISO-8859-1 maps each byte to exactly one char, so no input byte makes decoding
				// fail or get replaced.
				msg = String(realData, Charsets.ISO_8859_1);
			}
			return IOperData(msg, true, "读取成功")
		} catch (e: Exception) {
			return IOperData(null, false, "读取数据失败：" + e.message)
		}
	}
	open fun sendBytes(reassignedStr: String){
		if (!this.isConnect()) {
			Toast.makeText(UTSAndroid.getUniActivity(), "设备未打开", Toast.LENGTH_SHORT).show()
			return
		}

		var str = reassignedStr;

		// A line ending is added only when the text contains neither CR nor LF anywhere: "AT" is
		// sent as "AT\r\n", while "AT\r" is sent unchanged.
		if (str.contains("\n") || str.contains("\r")) {
		} else {
			str = str + "\r\n";
		}
		try {
			var data = str.toByteArray(Charsets.UTF_8);
			this.mSerialPort!!.write(data, 2000);
		} catch (e: Exception) {
			// Write failures are only logged; callers get no result either way.
			console.log(e)
		}
	}
	open fun sendHex(str: String){
		if (!this.isConnect()) {
			Toast.makeText(UTSAndroid.getUniActivity(), "设备未打开", Toast.LENGTH_SHORT).show()
			return;
		}
		try {
			val data = HexDump.hexStringToByteArray(str)
			this.mSerialPort!!.write(data, 2000)
		} catch (e: Exception) {
			console.log(e)
		}
	}

	open fun getMaxPacketSize(): Number {
		if (!this.isConnect()){
			Toast.makeText(UTSAndroid.getAppContext(), "设备未打开", Toast.LENGTH_LONG).show()
			return -1
		}
		if (this.mSerialPort != null) {
			return this.mSerialPort!!.getReadEndpoint().getMaxPacketSize()
		}
		return -1
	}

	open fun subscribe(options: IReadOptions, callback: ((data: String) -> Unit)): IOperData {
		if (this.mSerialPort == null) {
			return IOperData(null, false, "设备未打开，请先打开设备")
		}
		val dataType = options.dataType;
		val bufferSize = options.bufferSize;
		this.dataType = dataType; 
		// A missing or non-positive bufferSize falls back to the endpoint's max packet size.
		if (bufferSize != null && bufferSize > 0) {
			this.mReadBufferSize = bufferSize;
		} else {
			this.mReadBufferSize = this.getMaxPacketSize();
		}
		this.globalMsgCallback = callback
		try {
			this.startTask()
		} catch (e: Throwable) {
			return IOperData(null, false, "订阅失败：" + e.message)
		}
		return IOperData(null, true, "订阅成功")
	}
	open fun unsubscribe(){
		this.stopTask()
	}

	open fun registerUsbAttach(callback: ((isAttach: Boolean) -> Unit)){
		this.globalUsbAttachCallback = callback
		var filter : IntentFilter = IntentFilter()
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			UTSAndroid.getUniActivity()!!.registerReceiver(this.deviceAttachReceive, filter, Context.RECEIVER_NOT_EXPORTED)
		} else {
			UTSAndroid.getUniActivity()!!.registerReceiver(this.deviceAttachReceive, filter)
		}
	}

	open fun unregisterUsbAttach() {
		// This skips the unregister when registerUsbAttach has never stored a callback.
		if (this.globalUsbAttachCallback == null) {
			return
		}

		try {
			UTSAndroid.getUniActivity()!!.unregisterReceiver(this.deviceAttachReceive)
		} catch (e: Exception) {
			console.log(e)
		}
	}

	open fun setCloseCallback(callback: ((opts: IOperData) -> Unit)?) {
		this.globalCloseCallback = callback
	}

	open fun disconnect(callback: ((opts: IOperData) -> Unit)?) {
		this.globalCloseCallback = callback
		if (this.mSerialPort == null) {
			// Disconnecting with no open port still reports success.
			this.globalCloseCallback?.invoke(IOperData(null, true, "设备关闭成功"))
			return
		}
		try {
			// The I/O manager is stopped before the connection and port are closed, so its reader
			// is not left working on a closed port.
			this.stopTask()
			this.mUsbConnection?.close()
			this.mSerialPort!!.close()
			this.mSerialPort = null
			this.globalCloseCallback?.invoke(IOperData(null, true, "设备关闭成功"))
		} catch (e: Exception) {
			console.log(e)
			this.globalCloseCallback?.invoke(IOperData(null, false, "设备关闭失败"))
		}
	}

	open fun setDTR(value: Boolean): Boolean {
		if (!this.isConnect()) {
			return false
		}
		try {
			this.mSerialPort!!.setDTR(value)
			return true
		} catch (e: Exception) {
			console.log(e)
			// A false result does not tell "not connected" apart from a failed call.
			return false
		}
	}

	open fun getDSR(): Boolean {
		if (!this.isConnect()) {
			return false
		}
		try {
			return this.mSerialPort!!.getDSR()
		} catch (e: Exception) {
			console.log(e)
			return false
		}
	}

	open fun setRTS(value: Boolean): Boolean {
		if (!this.isConnect()) {
			return false
		}
		try {
			this.mSerialPort!!.setRTS(value)
			return true
		} catch (e: Exception) {
			console.log(e)
			return false
		}
	}

	open fun getCTS(): Boolean {
		if (!this.isConnect()) {
			return false
		}
		try {
			return this.mSerialPort!!.getCTS()
		} catch (e: Exception) {
			console.log(e)
			return false
		}
	}

	/**
	 * Set by connect before any permission request, together with deviceConnectOptions.
	 */
	open var devicePort: UsbSerialPort? = null
	open var mUsbConnection : UsbDeviceConnection? = null

	companion object {
		fun hexToAscii(hex: String): String {
			// All whitespace is removed first, so "48 69" and "4869" both decode to "Hi".
			val hexStr = hex.replace("\\s".toRegex(), "") // 去除空白字符
			var ascii = StringBuilder("")

			var i: Number = 0
			while (i < hexStr.length) {
				// 将每两个十六进制字符转换为一个 ASCII 字符
				val decimal = Integer.parseInt(hexStr.substring(i, i + 2), 16)
				ascii.append(decimal.toChar()) // 转换为字符
				i += 2
			}

			return ascii.toString()
		}

		fun bytesToHex(bytes : ByteArray) : String {
			// Two digits per byte plus one space between bytes gives size*3-1; maxOf keeps an
			// empty array at capacity 0, which produces "".
			var hex = StringBuilder(maxOf(bytes.size * 3 - 1, 0));
			var unsignedByte : Number;
			for (byteIndex in bytes.indices) {
				// Masking with 0xFF turns the signed byte into 0..255; for example -1 becomes 255,
				// which is written as "f" and "f".
				unsignedByte = bytes[byteIndex] and 0xFF;
				hex.append(Integer.toHexString((unsignedByte ushr 4).toInt()));
				hex.append(Integer.toHexString((unsignedByte and 0x0F).toInt()));
				if (byteIndex < bytes.size - 1) {
					hex.append(" ");
				}
			}
			// Uppercasing gives results such as [0x0A, 0xFF] → "0A FF".
			return hex.toString().uppercase()
		}
	}
}
