/*
 * Wrapper for plugin settings holding the Redis settings, with a readable toString.
 */
package fish.evatuna.metamorphosis

data class MetamorphosisConfig(val redisConfig: RedisConfig) {
    override fun toString(): String {
        return "redisConfig: $redisConfig"
    }
}
