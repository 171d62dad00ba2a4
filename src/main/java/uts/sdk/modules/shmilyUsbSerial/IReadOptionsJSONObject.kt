/*
 * JSON-object form of the read settings, where dataType must be set before it is read.
 */
package uts.sdk.modules.shmilyUsbSerial

import io.dcloud.uts.UTSJSONObject

open class IReadOptionsJSONObject : UTSJSONObject() {
    open lateinit var dataType: String

    /**
     * Private, starts as null, and is reached only through the getter and setter below.
     */
    private var bufferSize:Number? = null

    fun getBufferSize():Number?{
        return bufferSize
    }

    fun  setBufferSize(bufferSize:Number?){
        this.bufferSize = bufferSize
    }
}
