/*
 * Sends key/value pairs taken from a shared queue to the configured topic on a dedicated thread,
 * prefixing each key with a random id. Every send is flushed at once, so each record is delivered
 * before the next is taken. shutdown only sets a flag. The loop sees it within about a second,
 * sends what is left in the queue, and closes the producer.
 */
package fish.evatuna.metamorphosis.kafka.producer

import fish.evatuna.metamorphosis.kafka.KafkaConfig
import fish.evatuna.metamorphosis.kafka.KeyUtil
import fish.evatuna.metamorphosis.util.Logger
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord

class ProducerRunnable(private val queue: BlockingQueue<Pair<String, String>>) : Runnable {
    private var closed = AtomicBoolean(false)
    private val producer: Producer<String, String> = KafkaProducer(KafkaConfig.getProducerProperties())

    init {
        Logger.info("Kafka Producer has been created.")
    }

    override fun run() {
        while(true) {
            try {
                // The one-second timeout lets the closed flag be checked while the queue is empty.
                val message = queue.poll(1, TimeUnit.SECONDS)
                if (message != null) {
                    // The caller's key gets a new random id, so two identical pairs still reach
                    // consumers as distinct records.
                    val (key, value) = message
                    val uuidKey = KeyUtil.createKey(key)
                    send(uuidKey, value)
                    Logger.info("Produced ${uuidKey}")
                }
                // Whatever is still queued is sent before the producer closes and the thread ends.
                if (closed.get()) {
                    drainAndClose()
                    return
                }
            } catch (e: Exception) {
                // A failed send is printed and its message is lost; the loop keeps polling.
                e.printStackTrace()
            }
        }
    }

    private fun send(key: String, value: String) {
        producer.send(ProducerRecord(KafkaConfig.TOPIC, key, value))
        // Blocks until the record just sent has completed, which makes each send synchronous.
        producer.flush()
    }

    private fun drainAndClose() {
        while (!queue.isEmpty()) {
            val (key, value) = queue.poll()
            send(KeyUtil.createKey(key), value)
        }
        producer.close()
        Logger.info("Kafka Producer has been closed.")
    }

    fun shutdown() {
        closed.set(true)
    }
}
