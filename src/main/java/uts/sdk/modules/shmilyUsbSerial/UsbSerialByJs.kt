/*
 * Exposes the UsbSerial base class to JavaScript by forwarding each method to its base-class
 * counterpart under a ByJs name. JSON option objects are copied field by field into the Kotlin
 * IConnectOptions or IReadOptions types before forwarding. UTSCallback arguments become Kotlin
 * function values through a shared pattern: the function stored in fnJS is reused, or a new one
 * that invokes the callback is built and stored there first. The companion object forwards two
 * conversion helpers to UsbSerial's companion.
 */
package uts.sdk.modules.shmilyUsbSerial

import com.hoho.android.usbserial.driver.UsbSerialPort

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

/*
	UTS API 限制：对JS调用的api不支持回调函数，IF 中的扩展方法为函数相关时，可以在类的直接扩展方法中进行处理，只要不是IF中的，就不会出现js文件无法生成的问题。
	
	*/
open class UsbSerialByJs : UsbSerial() {
	open public fun getDeviceListByJs(): UTSArray<IDeviceItem> {
		return this.getDeviceList()
	}

	open public fun isConnectByJs(): Boolean {
		return this.isConnect()
	}

	//打开usb设备，主要用于调用方自行打开设备
	//参数：usbSerialPort：从getDeviceList中获取到的设备，UsbSerialPort类型
	open public fun openUsbDeviceByJs(usbSerialPort: UsbSerialPort?, options: IConnectOptionsJSONObject) {
		// The six connection fields are copied one by one from the JSON object, and usbSerialPort
		// is passed on unchanged, even when null.
		return this.openUsbDevice(usbSerialPort, IConnectOptions(vendorId = options.vendorId, productId = options.productId, baudRate = options.baudRate, dataBits = options.dataBits, stopBits = options.stopBits, parity = options.parity))
	}

	open public fun connectByJs(options: IConnectOptionsJSONObject, callback: UTSCallback? = null) {
		// A null callback is passed through as null rather than being wrapped.
		return this.connect(IConnectOptions(vendorId = options.vendorId, productId = options.productId, baudRate = options.baudRate, dataBits = options.dataBits, stopBits = options.stopBits, parity = options.parity), callback = if (callback == null) {
			null
		} else {
			(callback.fnJS ?: {
				callback.fnJS = { data: IOperData ->
					callback.invoke(data)
				}
				callback.fnJS
			}()) as (data: IOperData) -> Unit
		}
		)
	}

	open public fun readByJs(dataType: String): IOperData {
		return this.read(dataType)
	}

	open public fun sendBytesByJs(str: String) {
		return this.sendBytes(str)
	}

	open public fun sendHexByJs(str: String) {
		return this.sendHex(str)
	}

	open public fun getMaxPacketSizeByJs(): Number {
		return this.getMaxPacketSize()
	}

	open public fun subscribeByJs(options: IReadOptionsJSONObject, callback: UTSCallback): IOperData {
		// dataType is read directly from the JSON object, while bufferSize is taken from
		// getBufferSize(). The wrapper passes each String it receives on to the JS callback.
		return this.subscribe(IReadOptions(dataType = options.dataType, bufferSize = options.getBufferSize()), callback = (callback.fnJS ?: {
			callback.fnJS = { buffer: String ->
				callback.invoke(buffer)
			}
			callback.fnJS
		}()) as (data: String) -> Unit)
	}

	open public fun unsubscribeByJs() {
		return this.unsubscribe()
	}

	open public fun registerUsbAttachByJs(callback: UTSCallback) {
		return this.registerUsbAttach(callback = (callback.fnJS ?: {
			// The Boolean argument to the wrapper goes straight to the JS callback.
			callback.fnJS = { data: Boolean ->
				callback.invoke(data)
			}
			callback.fnJS
		}()) as (action: Boolean) -> Unit)
	}

	open public fun unregisterUsbAttachByJs() {
		return this.unregisterUsbAttach()
	}

	open public fun setCloseCallbackByJs(callback: UTSCallback?) {
		// A null callback is passed on as null. Any other callback is wrapped in the same way as
		// in connectByJs.
		return this.setCloseCallback(if (callback == null) {
			null
		} else {
			(callback.fnJS ?: {
				callback.fnJS = { data: IOperData ->
					callback.invoke(data)
				}
				callback.fnJS
			}()) as (data: IOperData) -> Unit
		}
		)
	}

	open public fun disconnectByJs(callback: UTSCallback?) {
		// The null handling and wrapping here match setCloseCallbackByJs.
		return this.disconnect(if (callback == null) {
			null
		} else {
			(callback.fnJS ?: {
				callback.fnJS = { data: IOperData ->
					callback.invoke(data)
				}
				callback.fnJS
			}()) as (data: IOperData) -> Unit
		}
		)
	}

	open public fun setDTRByJs(value: Boolean): Boolean {
		return this.setDTR(value)
	}

	open public fun getDSRByJs(): Boolean {
		return this.getDSR()
	}

	open public fun setRTSByJs(value: Boolean): Boolean {
		return this.setRTS(value)
	}

	open public fun getCTSByJs(): Boolean {
		return this.getCTS()
	}

	companion object {
		public fun hexToAsciiByJs(hex: String): String {
			return UsbSerial.hexToAscii(hex)
		}

		public fun bytesToHexByJs(bytes: ByteArray): String {
			return UsbSerial.bytesToHex(bytes)
		}
	}
}
