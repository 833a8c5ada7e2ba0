/*
 * Polls the configured topic on its own thread and hands each batch to the server's main thread.
 * There, records whose id was already seen are dropped, and the rest are fired as
 * KafkaReceiveEvent. addKey registers an id ahead of time, so a later record carrying that id is
 * dropped. shutdown sets the flag and wakes the blocked poll. The resulting exception leaves the
 * loop, and the finally block closes the consumer.
 */
package fish.evatuna.metamorphosis.kafka.consumer

import fish.evatuna.metamorphosis.AlreadyReceivedKeyException
import fish.evatuna.metamorphosis.kafka.KafkaConfig
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.kafka.KeyUtil
import fish.evatuna.metamorphosis.util.LRUHashSet
import fish.evatuna.metamorphosis.util.Logger
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class ConsumerRunnable(private val pl: Plugin) : Runnable {
    private var closed = AtomicBoolean(false)
    private val receivedMessages = LRUHashSet<String>()
    /**
     * Created and subscribed in the constructor, so KafkaConfig must be set before this class is
     * instantiated.
     */
    private val consumer: Consumer<String, String> = KafkaConsumer(KafkaConfig.getConsumerProperties())

    init {
        consumer.subscribe(listOf(KafkaConfig.TOPIC))
    }

    override fun run() {
        try {
            while (!closed.get()) {
                // Waits until records arrive, with no practical timeout, so shutdown depends on
                // wakeup to end this wait.
                val records = consumer.poll(Duration.ofMillis(Long.MAX_VALUE))
                // Records with a null key or value are skipped before logging, so the logged count
                // excludes them.
                val filtered = records.filter { it.key() != null && it.value() != null }
                Logger.info("Received ${filtered.size} records to consume @ ${System.nanoTime()}")
                // Events are fired on the server's main thread
                Bukkit.getScheduler().runTask( pl, Runnable {
                    filtered.forEach {
                        try {
                            // A key without '#' throws InvalidKeyException, which the catch below
                            // does not handle.
                            val (id, key) = KeyUtil.extractKey(it.key())
                            val value = it.value()
                            // A repeated id throws and is caught below, so only that record is
                            // dropped and the rest of the batch is still delivered.
                            if (receivedMessages.has(id)) throw AlreadyReceivedKeyException(
                                "Consumer has received a duplicate record key: ${it.key()}"
                            )
                            receivedMessages.add(id)
                            Logger.info("Consumed $key")
                            pl.server.pluginManager.callEvent(KafkaReceiveEvent(id, key, value))
                        } catch (e: AlreadyReceivedKeyException) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        } catch (e: Exception){
            e.printStackTrace()
        } finally {
            consumer.close()
        }
    }

    @Synchronized
    fun addKey(key: String) {
        receivedMessages.add(key)
    }

    fun shutdown() {
        closed.set(true)
        consumer.wakeup()
    }
}
