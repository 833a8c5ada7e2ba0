/*
 * Builds and parses keys shaped id#key#millis, where the id is a dashless random UUID and millis
 * is the creation time.
 */
package fish.evatuna.metamorphosis.redis

import fish.evatuna.metamorphosis.InvalidKeyException
import java.util.UUID

object KeyUtil {

    fun extractKey(raw: String): Triple<String, String, Long> {
        val keys = raw.split("#")

        // A key that itself contains # splits into more than three parts and is rejected.
        if (keys.size != 3) {
            throw InvalidKeyException("Consumer has received a record with invalid key: $raw")
        }

        // A non-numeric last part makes `toLong` throw. For example, "ab#foo#12" yields (ab, foo,
        // 12).
        val keyCreationTime = keys[keys.size - 1].toLong()

        return Triple(keys[0], raw.removePrefix("${keys[0]}#").removeSuffix("#$keyCreationTime"), keyCreationTime)
    }

    fun createKey(key: String): String {
        return "${UUID.randomUUID().toString().replace("-", "")}#$key#${System.currentTimeMillis()}"
    }
}
