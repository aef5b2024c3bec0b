// Plain stand-in of the uni-app host's runtime (io.dcloud.uts): a JS-like promise. Handlers run as
// soon as the promise settles, on the thread that settles it.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var value: T? = null
    private var error: Any? = null
    private var rejected = false
    private val handlers = mutableListOf<() -> Unit>()

    init {
        try {
            executor({ settle(it, null, false) }, { settle(null, it, true) })
        } catch (e: Throwable) {
            settle(null, e, true)
        }
    }

    @Synchronized
    private fun settle(result: T?, reason: Any?, isRejected: Boolean) {
        if (settled) return
        settled = true
        value = result
        error = reason
        rejected = isRejected
        handlers.forEach { it() }
        handlers.clear()
    }

    @Synchronized
    private fun whenSettled(handler: () -> Unit) {
        if (settled) handler() else handlers.add(handler)
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
        whenSettled {
            if (rejected) reject(error) else try {
                resolve(onFulfilled(value as T))
            } catch (e: Throwable) {
                reject(e)
            }
        }
    }

    /**
     * After running the handler, this stub rejects the returned promise again with the same
     * reason, whereas a JS promise's catch fulfils it with the handler's result.
     */
    @Suppress("UNCHECKED_CAST")
    fun catch(onRejected: (Any?) -> Unit): UTSPromise<T> = UTSPromise { resolve, reject ->
        whenSettled {
            if (rejected) {
                onRejected(error)
                reject(error)
            } else resolve(value as T)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then { deferred.complete(it) }.catch { deferred.completeExceptionally(it as? Throwable ?: UTSError(it.toString())) }
    return deferred
}
