// Plain stand-in of the uni-app host's runtime (io.dcloud.uts): console, timers and JS number helpers.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Int): String = java.lang.Long.toString(toLong(), radix)

private val timers = HashMap<Int, Handler>()
private var nextTimer = 0

/** Runs the function on the main looper after the delay; the number returned cancels it. */
fun setTimeout(function: () -> Unit, delay: Number): Number {
    val id = ++nextTimer
    val handler = Handler(Looper.getMainLooper())
    timers[id] = handler
    handler.postDelayed({ timers.remove(id); function() }, delay.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    if (id != null) timers.remove(id.toInt())?.removeCallbacksAndMessages(null)
}
