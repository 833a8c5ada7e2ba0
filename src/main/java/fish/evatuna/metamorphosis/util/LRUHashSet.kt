package fish.evatuna.metamorphosis.util

import java.util.LinkedHashMap

/**
 * Set backed by a LinkedHashMap that drops its oldest entries once it grows past maxSize
 */
class LRUHashSet<K> constructor (val maxSize: Int = 1000000) : LinkedHashMap<K, Any>() {
    private val randomAssObject: Any = Any()
    /**
     * LinkedHashMap checks this after each insert. Insertion order is used, so the first-added
     * entry is evicted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Any>): Boolean {
        return size > maxSize
    }

    fun add(value: K): Any? {
        return put(value, randomAssObject)
    }

    fun has(value: K): Boolean {
        return containsKey(value)
    }
}
