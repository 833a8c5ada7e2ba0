/*
 * A Bukkit event whose static HandlerList is shared by `getHandlers` and `getHandlerList`, as
 * Bukkit needs for listener registration.
 */
package fish.evatuna.metamorphosis.redis

import org.bukkit.event.Event
import org.bukkit.event.HandlerList

class MetamorphosisReceiveEvent(val uniqueId: String, val key: String, val value: String) : Event() {
    override fun getHandlers(): HandlerList = HANDLERS_LIST

    companion object {
        private val HANDLERS_LIST = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS_LIST
    }
}
