package fish.evatuna.metamorphosis.redis

/**
 * The JSON message on the Redis channel: the "<id>#<key>#<millis>" key and the value sent with it.
 */
data class RedisRecord(val key: String, val value: String)
