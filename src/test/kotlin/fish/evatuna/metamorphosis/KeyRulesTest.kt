/*
 * Pins down the key formats that the Redis and Kafka KeyUtil objects build and read, and the
 * eviction rule of LRUHashSet. All are plain unit tests that need no server.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.util.LRUHashSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import fish.evatuna.metamorphosis.kafka.KeyUtil as KafkaKeyUtil
import fish.evatuna.metamorphosis.redis.KeyUtil as RedisKeyUtil

class KeyRulesTest {
    @Test
    fun `redis keys carry id, key and creation time, and refuse a # in the key or a time that is not a number`() {
        val before = System.currentTimeMillis()
        // Round trip: the key that createKey builds must split back into a 32-hex id, the same key
        // and a time taken during this call.
        val (id, key, time) = RedisKeyUtil.extractKey(RedisKeyUtil.createKey("chat"))
        assertTrue(id.matches(Regex("[0-9a-f]{32}")), id)
        assertEquals("chat", key)
        assertTrue(time in before..System.currentTimeMillis())
        // A key that contains # cannot be read back. A time that is not a number fails as
        // NumberFormatException, not as InvalidKeyException.
        assertThrows<InvalidKeyException> { RedisKeyUtil.extractKey(RedisKeyUtil.createKey("a#b")) }
        assertThrows<NumberFormatException> { RedisKeyUtil.extractKey("id#chat#soon") }
    }

    @Test
    fun `kafka keys split at the first # only and need one`() {
        // Only the first # splits, so "abc#x#y" gives the id "abc" and the key "x#y".
        assertEquals(Pair("abc", "x#y"), KafkaKeyUtil.extractKey("abc#x#y"))
        assertThrows<InvalidKeyException> { KafkaKeyUtil.extractKey("no-id") }
    }

    @Test
    fun `LRUHashSet drops its eldest entry past maxSize`() {
        val set = LRUHashSet<String>(2)
        listOf("a", "b", "c").forEach { set.add(it) }
        // With maxSize 2, adding "c" evicts "a", the eldest, and leaves "b" and "c".
        assertEquals(listOf(false, true, true), listOf("a", "b", "c").map { set.has(it) })
    }
}
