/*
 * Stand-in for the UTS runtime (package io.dcloud.uts) that the uni-app host program gives a UTS
 * plug-in; no registry serves it. Only the members that the plug-in calls. Numbers follow
 * JavaScript's rules: a Number is compared and added by its value, whatever its Kotlin type.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Marks a field that must be present when an object is built from JSON. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A JavaScript array. */
class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

/** A JavaScript function handed to the plug-in; the host implements invoke. */
abstract class UTSCallback {
    /** The Kotlin function that the plug-in builds once for this callback and keeps here. */
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

object UTSAndroid {
    private var hostContext: Context? = null
    private var hostActivity: Activity? = null

    /** The host calls this when the app and its page start. */
    fun setHost(appContext: Context?, uniActivity: Activity?) {
        hostContext = appContext
        hostActivity = uniActivity
    }

    @get:JvmName("appContextProperty")
    val appContext: Context?
        get() = hostContext

    fun getAppContext(): Context? = hostContext

    fun getUniActivity(): Activity? = hostActivity

    /** Every dispatcher that the plug-in asks for ("main") runs its blocks on the main looper. */
    fun getDispatcher(name: String?): UTSDispatcher = UTSDispatcher(Handler(Looper.getMainLooper()))
}

class UTSDispatcher(private val handler: Handler) {
    fun async(block: (param: Any?) -> Unit, param: Any?) {
        handler.post { block(param) }
    }
}

fun numberEquals(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

infix fun Number.and(other: Number): Number = toInt32() and other.toInt32()

infix fun Number.ushr(bits: Number): Number = jsNumber(((toInt32().toLong() and 0xFFFFFFFFL) ushr (bits.toInt32() and 31)).toDouble())

/** JavaScript's substring: both ends are clamped to the string, and swapped when start is past end. */
fun String.substring(start: Number, end: Number): String {
    val from = start.toDouble().coerceIn(0.0, length.toDouble()).toInt()
    val to = end.toDouble().coerceIn(0.0, length.toDouble()).toInt()
    return subSequence(minOf(from, to), maxOf(from, to)).toString()
}

private fun Number.toInt32(): Int = toDouble().let { if (it.isInfinite()) 0 else it.toLong().toInt() }

/** A whole value in Int's range stays an Int, as the runtime keeps integers. */
private fun jsNumber(value: Double): Number =
    if (value == Math.rint(value) && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value
