// Plain stand-in of the uni-app host's runtime (io.dcloud.uts): base types of the generated option
// and result classes, the JS callback wrapper and the JS error.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject

@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** A JS function handed in by the page; the host builds it around the page's function. */
open class UTSCallback(private val function: (args: List<Any?>) -> Unit) {
    open var fnJS: Any? = null

    open fun invoke(vararg args: Any?) {
        function(args.toList())
    }
}

open class UTSError(override val message: String = "") : Exception(message)
