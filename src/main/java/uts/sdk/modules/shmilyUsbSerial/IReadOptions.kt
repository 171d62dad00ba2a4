/*
 * Read settings: required dataType string, optional bufferSize defaulting to null.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class IReadOptions
(
	@JsonNotNull
	open var dataType: String,
	open var bufferSize: Number? = null
) : UTSObject()
