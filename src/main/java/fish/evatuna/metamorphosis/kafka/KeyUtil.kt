/*
 * Wraps each record key with a random id and splits the id back out so consumers can detect
 * duplicates.
 */
package fish.evatuna.metamorphosis.kafka

import fish.evatuna.metamorphosis.InvalidKeyException
import java.util.UUID

// Record keys have the form "<uuid without dashes>#<key>"
object KeyUtil {
    fun extractKey(raw: String): Pair<String, String> {
        val keys = raw.split("#")
        if (keys.size < 2) throw InvalidKeyException("Consumer has received a record with invalid key: $raw")
        // Splits at the first '#' only, so "ab#x#y" gives ("ab", "x#y").
        return Pair(keys[0], raw.removePrefix(keys[0] + "#"))
    }

    fun createKey(key: String): String {
        return "${UUID.randomUUID().toString().replace("-", "")}#${key}"
    }
}
