/*
 * Holds mutable Kafka settings and builds a fresh Properties object from them on each call.
 * Changes to TOPIC or BOOTSTRAP_SERVER therefore reach only clients created afterwards. Both
 * clients use String keys and values.
 */
package fish.evatuna.metamorphosis.kafka

import fish.evatuna.metamorphosis.util.Logger
import java.util.Properties
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

object KafkaConfig {
    var TOPIC = "MC"
    var BOOTSTRAP_SERVER = "localhost:9092"
    var MAXIMUM_DUPLICATE_CHECKING_SET_SIZE = 10 * 1000 * 1000

    /**
     * The settings are read when this is called, so they must be assigned before the consumer is
     * constructed.
     */
    fun getConsumerProperties() = Properties().apply {
        put("bootstrap.servers", BOOTSTRAP_SERVER)
        // Each process gets its own consumer group so every server receives every record
        put("group.id", "MC-${ProcessHandle.current().pid()}")
        put("key.deserializer", StringDeserializer::class.java)
        put("value.deserializer", StringDeserializer::class.java)
    }

    fun getProducerProperties() = Properties().apply {
        put("bootstrap.servers", BOOTSTRAP_SERVER)
        put("key.serializer", StringSerializer::class.java)
        put("value.serializer", StringSerializer::class.java)
    }

    /**
     * Logs only TOPIC and BOOTSTRAP_SERVER, not the duplicate-checking size.
     */
    fun println() {
        Logger.info("Config: ")
        Logger.info("\tTOPIC: $TOPIC")
        Logger.info("\tBOOTSTRAP_SERVER: $BOOTSTRAP_SERVER")
    }
}
