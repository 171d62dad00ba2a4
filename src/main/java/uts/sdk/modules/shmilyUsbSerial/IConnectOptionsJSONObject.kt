/*
 * JSON-object form of the same six connect settings; reading any lateinit field before it is set
 * throws.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.UTSJSONObject

open class IConnectOptionsJSONObject : UTSJSONObject() {
    open lateinit var vendorId:Number
    open lateinit var productId:Number
    open lateinit var baudRate:Number
    open lateinit var dataBits:Number
    open lateinit var stopBits:Number
    open lateinit var parity:Number
}
