/*
 * Runs the plugin end to end on one TestServer that all tests share (PER_CLASS), by publishing
 * records on its Redis channel and dispatching meta commands. A listener registered in init
 * records each receive event with the thread it fired on. Tests pick out their own events from
 * that shared list by a key only they use. Metrics.queue is global, so each test that reads it
 * clears it first. The Redis connection and the server close once, after the last test.
 */
package fish.evatuna.metamorphosis

import com.google.gson.Gson
import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent
import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.RedisRecord
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import redis.clients.jedis.JedisPubSub

@Suppress("DEPRECATION")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MetamorphosisTest {
    private val test = TestServer()
    private val jedis = test.jedis()
    /** Each event received: its class, id, key, value and the thread it was fired on. */
    private val events = CopyOnWriteArrayList<List<Any>>()

    /**
     * Registered once for the shared server; handlers add from the server thread while tests read
     * from their own thread.
     */
    init {
        test.server.pluginManager.registerEvents(object : Listener {
            @EventHandler
            fun on(e: MetamorphosisReceiveEvent) { events.add(listOf("Metamorphosis", e.uniqueId, e.key, e.value, Thread.currentThread())) }

            @EventHandler
            fun on(e: KafkaReceiveEvent) { events.add(listOf("Kafka", e.uniqueId, e.key, e.value, Thread.currentThread())) }
        }, test.plugin)
    }

    @AfterAll
    fun stop() {
        jedis.close()
        test.stop()
    }

    /**
     * Wraps the key and value as JSON, the form in which the plugin reads the channel.
     */
    private fun publish(key: String, value: String = "value") =
        jedis.publish(test.redis.channel, Gson().toJson(RedisRecord(key, value)))

    /**
     * A fixed id lets a test make a duplicate on purpose or pick out its own events.
     */
    private fun idKey(id: String, key: String) = "$id#$key#${System.currentTimeMillis()}"

    @Test
    fun `meta shows the help to ops only`() {
        val op = RecordingSender()
        val player = RecordingSender(op = false)
        assertTrue(test.server.dispatch(op, "meta"))
        assertTrue(test.server.dispatch(player, "meta"))
        // An op gets all eight help lines, starting with meta test. A non-op gets none, yet
        // dispatch still returns true.
        assertEquals(8, op.messages.size)
        assertEquals("/meta test - sends test message and turn on test listener for that message", op.messages[0])
        assertEquals(listOf<String>(), player.messages)
    }

    @Test
    fun `meta test makes a round trip through Redis to the test listener, which then unregisters`() {
        val sender = RecordingSender()
        test.server.dispatch(sender, "meta test")
        assertTrue(sender.messages.single().startsWith("Send Success: true @ "))
        // The test listener logs "(key, value)", which is parsed back here so the same event can
        // be replayed.
        val line = waitFor { test.log.firstOrNull { it.startsWith("Metamorphosis Message received (Sample Key ") } }
        val (key, value) = line.substringAfter("(").substringBefore(")").split(", ")
        // The event fires again on the main thread, and the count must stay at one, which shows
        // that the test listener unregistered after its first message.
        test.server.scheduler.callSync { test.server.pluginManager.callEvent(MetamorphosisReceiveEvent("again", key, value)) }
        assertEquals(1, test.log.count { it.startsWith("Metamorphosis Message received ($key, $value)") })
    }

    @Test
    fun `meta stat counts what was received in the window and skips older samples`() {
        Metrics.queue.clear()
        // Two minutes old, so it falls outside the 1m window and counts as skipped.
        Metrics.queue.add(MetricData("stale-key", 0, System.currentTimeMillis() - 120_000))
        publish(idKey("5a", "stat-key"))
        // Waits until the published record has added its own sample beside the stale one.
        waitFor { Metrics.queue.takeIf { it.size == 2 } }
        val sender = RecordingSender()
        test.server.dispatch(sender, "meta stat 1m")
        val text = waitFor { sender.messages.firstOrNull() }
        // Only stat-key is inside the window, so it is the single sample and 100% of them.
        assertTrue(text.startsWith("Sample Size: 1, Skipped = 1"), text)
        assertTrue(text.contains("stat-key\t1\t100%"), text)
    }

    @Test
    fun `metrics keep at most MAX_SAMPLE_SIZE samples and evict the earliest received`() {
        Metrics.queue.clear()
        // Time 0 makes this the earliest sample. After MAX_SAMPLE_SIZE more adds, the queue is
        // full and this sample is gone.
        Metrics.queue.add(MetricData("earliest-key", 0, 0))
        repeat(Metrics.MAX_SAMPLE_SIZE) { Metrics.add("bulk-key", 0) }
        assertEquals(Metrics.MAX_SAMPLE_SIZE, Metrics.queue.size)
        assertTrue(Metrics.queue.none { it.key == "earliest-key" })
    }

    @Test
    fun `the periodic report logs latency and key counts`() {
        // The samples are added inside the probe, so whenever the report runs there is a fresh one
        // to log.
        Metrics.sendMetricsToLogRepeatedly(1000)
        waitFor {
            Metrics.add("report-key", System.currentTimeMillis() - 5)
            test.log.firstOrNull { it.startsWith("[Meta Key Stat] Key: report-key Count: ") }
        }
        assertTrue(test.log.any { it.startsWith("[Meta Latency Stat] Sample Size: ") })
    }

    @Test
    fun `send publishes a JSON record with an id and time around the key`() {
        val received = CopyOnWriteArrayList<String>()
        val subscriber = object : JedisPubSub() {
            override fun onMessage(channel: String, message: String) { received.add(message) }
        }
        val listener = test.jedis()
        // subscribe blocks, so it runs on its own thread with its own connection. The test waits
        // for isSubscribed so that the send is not missed.
        thread(isDaemon = true) { listener.subscribe(subscriber, test.redis.channel) }
        waitFor { subscriber.isSubscribed.takeIf { it } }
        assertTrue(Metamorphosis.instance!!.send("sent-key", "sent-value"))
        // Filters on #sent-key#, because other tests publish on the same channel.
        val record = waitFor { received.map { Gson().fromJson(it, RedisRecord::class.java) }.firstOrNull { "#sent-key#" in it.key } }
        subscriber.unsubscribe()
        listener.close()
        // The published key is a 32-hex id, the key and a numeric time, joined by #.
        assertTrue(record.key.matches(Regex("[0-9a-f]{32}#sent-key#\\d+")), record.key)
        assertEquals("sent-value", record.value)
    }

    @Test
    fun `a record from another server fires both events on the main thread`() {
        // The main thread, to compare with the thread each handler ran on.
        val mainThread = test.server.scheduler.callSync { Thread.currentThread() }
        publish(idKey("7a", "remote-key"), "remote-value")
        // Expects one event of each type, carrying the id, key and value taken from the record.
        val fired = waitFor { events.filter { it[2] == "remote-key" }.takeIf { it.size == 2 } }
        assertEquals(
            setOf("Metamorphosis", "Kafka").map { listOf(it, "7a", "remote-key", "remote-value", mainThread) }.toSet(),
            fired.toSet()
        )
    }

    @Test
    fun `receiving drops duplicate ids, invalid keys and messages that are not JSON`() {
        val duplicate = idKey("dd", "duplicate-key")
        publish(duplicate)
        publish(duplicate)
        // Three # give four parts, which is not a valid key.
        publish("dd#bad#key#${System.currentTimeMillis()}")
        // No # at all.
        publish("no-id-key")
        jedis.publish(test.redis.channel, "not json")
        // A valid record sent last; waiting for it gives the earlier messages time to be handled.
        publish(idKey("ee", "last-key"))
        waitFor { events.firstOrNull { it[2] == "last-key" } }
        // The repeated id fires each event once, not twice, and the Kafka event comes first.
        assertEquals(listOf("Kafka", "Metamorphosis"), events.filter { it[2] == "duplicate-key" }.map { it[0] })
        assertTrue(events.none { "bad" in it[2].toString() || "no-id" in it[2].toString() })
    }
}
