// Plain stand-in of the uni-app host's runtime (io.dcloud.uts): the JS-like array and its helpers.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Int get() = size

    fun push(vararg items: E): Int {
        addAll(items)
        return size
    }

    fun includes(item: E): Boolean = contains(item)

    fun filter(predicate: (E) -> Boolean): UTSArray<E> {
        val result = UTSArray<E>()
        for (item in this) if (predicate(item)) result.add(item)
        return result
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

/** A JS Map built from [key, value] pairs. */
@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }

    fun has(key: K): Boolean = containsKey(key)
}
