/*
 * Describes one USB device with required name, id, vendor and product numbers; productName is
 * optional and defaults to null.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IDeviceItem
(
	@JsonNotNull
	open var deviceName: String,
	@JsonNotNull
	open var deviceId: Number,
	@JsonNotNull
	open var vendorId: Number,
	@JsonNotNull
	open var productId: Number,
	open var productName: String? = null
) : UTSObject()
