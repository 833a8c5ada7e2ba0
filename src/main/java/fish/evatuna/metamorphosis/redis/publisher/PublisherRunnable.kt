/*
 * Publishes queued key and value pairs to a Redis channel on a background thread until shut down.
 * The first element of each pair is turned into a key by KeyUtil.createKey and sent as a JSON
 * RedisRecord. shutdown only sets a flag, which run notices after its next poll. run then drains
 * what is left, closes the pool and counts down the latch.
 */
package fish.evatuna.metamorphosis.redis.publisher

import com.google.gson.Gson
import fish.evatuna.metamorphosis.RedisConfig
import fish.evatuna.metamorphosis.redis.KeyUtil
import fish.evatuna.metamorphosis.redis.RedisRecord
import fish.evatuna.metamorphosis.util.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import redis.clients.jedis.JedisPooled

/**
 * Background thread, takes in messages via the queue, then sends them through Redis
 */
class PublisherRunnable(
    private val queue: BlockingQueue<Pair<String, String>>,
    private val shutdownLatch: CountDownLatch,
    private val config: RedisConfig
) : Runnable {
    private var isClosed: AtomicBoolean = AtomicBoolean(false)
    private var pool: JedisPooled? = null
    private val gson = Gson()

    override fun run() {
        pool = JedisPooled(
            GenericObjectPoolConfig(),
            config.ip,
            config.port,
            2000,
            config.password
        )
        Logger.info("Producer started")
        try {
            while (true) {
                try {
                    while (true) {
                        // Waits at most one second, so the closed flag is checked about once a
                        // second even when the queue is empty.
                        val message = queue.poll(1, TimeUnit.SECONDS)
                        if (message != null) {
                            val key: String = KeyUtil.createKey(message.first)
                            send(key, message.second)
                        }
                        if (isClosed.get()) {
                            drainQueue()
                            // Leaves both loops through the outer InterruptedException handler,
                            // which reaches the finally block.
                            throw InterruptedException("Producer is closing")
                        }
                    }
                } catch (e: InterruptedException) {
                    throw InterruptedException("Producer is closing")
                } catch (e: Exception) {
                    // Any other failure is printed and the inner loop restarts, so one bad send
                    // does not stop the publisher.
                    e.printStackTrace()
                }
            }
        } catch (e: InterruptedException) {
            Logger.info("Server is closing... (Producer)")
        } catch (e: Exception) {
        } finally {
            pool?.close()
            shutdownLatch.countDown()
        }
    }

    private fun send(key: String, value: String) {
        if (pool == null) {
            pool = JedisPooled(config.ip, config.port)
        }
        pool?.publish(config.channel, gson.toJson(RedisRecord(key, value)))
    }

    private fun drainQueue() {
        // poll here does not wait; the loop ends as soon as the queue is seen empty.
        while (queue.isNotEmpty()) {
            val (first, second) = queue.poll()
            send(KeyUtil.createKey(first), second)
        }
        Logger.info("Redis Publisher has drained everything in the queue and is now closing.")
    }

    fun shutdown() {
        isClosed.set(true)
    }
}
