/*
 * Receives records from one Redis pub/sub channel on a background thread and turns them into
 * Bukkit events on the server thread. run opens a pooled connection and blocks inside subscribe,
 * which hands each message to the nested listener. The listener parses the JSON record, splits its
 * key into id, key and creation time, and fires two events for each new id. The set of ids passed
 * to addKey is shared with the listener, so those ids are not raised as events. shutdown
 * unsubscribes, which lets run return, then closes the pool and counts down the latch that a
 * waiting caller blocks on.
 */
package fish.evatuna.metamorphosis.redis.consumer

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import fish.evatuna.metamorphosis.AlreadyReceivedKeyException
import fish.evatuna.metamorphosis.InvalidKeyException
import fish.evatuna.metamorphosis.Metrics
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.LRUHashSet
import fish.evatuna.metamorphosis.util.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin
import redis.clients.jedis.JedisPooled
import redis.clients.jedis.JedisPubSub

class SubscriberRunnable(
    private val pl: Plugin,
    private val shutdownLatch: CountDownLatch,
    private val config: RedisConfig
) : Runnable {
    private var closed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Ids registered through addKey; the listener reads this same instance and skips any id found
     * here.
     */
    private val sentMessages: LRUHashSet<String> = LRUHashSet()
    private var pool: JedisPooled? = null
    private var pubsub: JedisPubSub? = null

    override fun run() {
        pool = JedisPooled(
            GenericObjectPoolConfig(),
            config.ip,
            config.port,
            2000,
            config.password
        )
        pubsub = MetamorphosisPubSubListener(pl, config, sentMessages)
        // Blocks this thread until the listener is unsubscribed; messages are delivered to
        // onMessage on this thread.
        pool!!.subscribe(pubsub, config.channel)
    }

    @Synchronized
    fun addKey(key: String) {
        sentMessages.add(key)
    }

    fun shutdown() {
        closed.set(true)
        pubsub?.unsubscribe()
        pool?.close()
        // Counted down after the pool is closed, so a caller awaiting the latch sees the
        // connection already released.
        shutdownLatch.countDown()
    }

    class MetamorphosisPubSubListener(
        private val pl: Plugin,
        private val config: RedisConfig,
        private val sentMessages: LRUHashSet<String>
    ) : JedisPubSub() {

        /**
         * Ids already raised as events, used to reject later repeats of the same record.
         */
        private val receivedMessages: LRUHashSet<String> = LRUHashSet()
        private val gson = Gson()

        override fun onMessage(channel: String, message: String) {
            if (config.channel != channel) return
            try {
                val record = gson.fromJson(message, RedisRecord::class.java)
                val (id, key, keyCreationTime) = KeyUtil.extractKey(record.key)
                val value = record.value
                // Counted before the duplicate and own-id checks, so those records also reach
                // Metrics.
                Metrics.add(key, keyCreationTime)

                if (receivedMessages.has(id)) {
                    throw AlreadyReceivedKeyException("Consumer has received a duplicate record key: ${record.key}")
                }
                if (!sentMessages.has(id)) {
                    receivedMessages.add(id)
                    // Bukkit events are fired on the main server thread, so the calls are
                    // scheduled there rather than made on the subscriber thread.
                    Bukkit.getScheduler().runTask(pl, Runnable {
                        pl.server.pluginManager.callEvent(KafkaReceiveEvent(id, key, value))
                        pl.server.pluginManager.callEvent(MetamorphosisReceiveEvent(id, key, value))
                    })
                }
            } catch (e: JsonSyntaxException) {
                Logger.warn("Received Redis message but was unable to read json.")
                e.printStackTrace()
            } catch (e: InvalidKeyException) {
                // Messages with invalid keys are silently dropped
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: AlreadyReceivedKeyException) {
                e.printStackTrace()
            }
        }

        override fun onSubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has subscribed to channel $channel. Total subscribed channels: $subscribedChannels")
        }

        override fun onUnsubscribe(channel: String, subscribedChannels: Int) {
            Logger.info("Metamorphosis has unsubscribed from channel $channel. Total subscribed channels: $subscribedChannels")
        }

        override fun onPSubscribe(pattern: String, subscribedChannels: Int) {}
        override fun onPUnsubscribe(pattern: String, subscribedChannels: Int) {}
        override fun onPMessage(pattern: String, channel: String, message: String) {}
    }
}
