/*
 * Redis connection settings; toString leaves the password out.
 */
package fish.evatuna.metamorphosis

data class RedisConfig(val ip: String, val port: Int, val channel: String, val password: String) {
    override fun toString() : String {
        return "ip: $ip, port: $port, channel: $channel"
    }
}
