/*
 * Checks that ProducerRunnable, running on its own thread with an empty queue, ends within five
 * seconds of shutdown.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.kafka.producer.ProducerRunnable
import java.util.concurrent.LinkedBlockingQueue
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class KafkaProducerTest {
    @Test
    fun `shutdown with an empty queue ends the producer thread`() {
        val producer = ProducerRunnable(LinkedBlockingQueue())
        // Daemon, so a producer thread that never ends cannot keep the test JVM alive.
        val thread = Thread(producer).apply { isDaemon = true; start() }
        producer.shutdown()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
