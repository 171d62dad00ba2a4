package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The outcome of an operation: data is absent when the operation returns none.
 */
open class IOperData
(
	open var data: String?,
	@JsonNotNull
	open var success: Boolean,
	@JsonNotNull
	open var msg: String
) : UTSObject()
