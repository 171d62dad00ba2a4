/*
 * Holds the six required numeric settings for opening a serial port, each marked JsonNotNull.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IConnectOptions
(
	@JsonNotNull
	open var vendorId: Number,
	@JsonNotNull
	open var productId: Number,
	@JsonNotNull
	open var baudRate: Number,
	@JsonNotNull
	open var dataBits: Number,
	@JsonNotNull
	open var stopBits: Number,
	@JsonNotNull
	open var parity: Number
) : UTSObject()
