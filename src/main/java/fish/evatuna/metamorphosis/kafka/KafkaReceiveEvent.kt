/*
 * A Bukkit event carrying a unique id, key and value. It follows Bukkit's handler pattern: one
 * shared HandlerList is returned by both `getHandlers` and the static `getHandlerList`.
 */
package fish.evatuna.metamorphosis.kafka

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

@Deprecated("This class has been deprecated due to migration from Kafka to Redis. Use MetamorphosisReceiveEvent")
class KafkaReceiveEvent(val uniqueId: String, val key: String, val value: String) : Event() {
    override fun getHandlers(): HandlerList = HANDLERS_LIST

    companion object {
        private val HANDLERS_LIST = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS_LIST
    }
}
