/*
 * Wraps platform constructors and lookups in JVM static methods, so callers build SNI host names
 * and empty futures or read class values through one object.
 */
package kotlin.streams.jdk8

import java.util.concurrent.CompletableFuture

import javax.net.ssl.SNIHostName

/** Outlined calls to platform APIs. */
object ExternalSyntheticApiModelOutline5 {
    @JvmStatic
    fun createSniHostName(s: String): SNIHostName {
        // The SNIHostName constructor rejects a malformed host name with IllegalArgumentException.
        return SNIHostName(s)
    }
    @JvmStatic
    fun newCompletableFuture(): CompletableFuture<Any> {
        return CompletableFuture<Any>()
    }
    @JvmStatic
    fun noOp() {}
    /**
     * ClassValue.get computes the value for c on its first request and returns the stored value
     * afterwards.
     */
    @JvmStatic
    fun lookup(o: ClassValue<*>, c: Class<*>): Any? {
        return o.get(c)
    }
}
