/*
 * Bukkit plugin that reads Redis settings from its config and starts a subscriber thread and a
 * publisher thread on enable. The two threads share a two-count latch, and the publisher drains a
 * shared queue of key/value pairs. send() registers the key with the subscriber, then queues the
 * pair for publishing. onDisable signals both threads, waits on the latch, then stops Koin.
 * Operators can run /meta to send a test pair and time its round trip, or to view metrics over a
 * chosen window.
 */
package fish.evatuna.metamorphosis

import fish.evatuna.metamorphosis.redis.MetamorphosisReceiveEvent
import fish.evatuna.metamorphosis.redis.consumer.SubscriberRunnable
import fish.evatuna.metamorphosis.redis.publisher.PublisherRunnable
import fish.evatuna.metamorphosis.util.Logger
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin
import org.koin.core.context.stopKoin

class Metamorphosis : JavaPlugin(), CommandExecutor {
    companion object {
        var INSTANCE: Metamorphosis? = null

        /**
         * Returns the cached plugin while it is enabled. Otherwise it looks the plugin up by name
         * and caches it only if it is this class, so the result can still be a disabled instance
         * or null.
         */
        val instance: Metamorphosis?
            get() {
                if (INSTANCE?.isEnabled == true) return INSTANCE
                // Only replace the cached instance when the lookup yields this plugin
                val plugin = Bukkit.getPluginManager().getPlugin("Metamorphosis")
                if (plugin is Metamorphosis) {
                    INSTANCE = plugin
                }
                return INSTANCE
            }
    }

    /**
     * Shared with the publisher thread. It is unbounded, so offer() returns false only at its
     * maximum capacity.
     */
    private var producerQueue: BlockingQueue<Pair<String, String>> = LinkedBlockingQueue()

    private var consumer: SubscriberRunnable? = null
    private var producer: PublisherRunnable? = null
    /**
     * The count of two matches the two runnables that receive the latch. onDisable blocks until
     * the count reaches zero.
     */
    private val shutdownLatch: CountDownLatch = CountDownLatch(2)
    var metamorphosisConfig: MetamorphosisConfig? = null
        private set

    /**
     * INSTANCE is set first so Metrics can resolve the plugin. The config must be loaded before
     * the runnables are built, because they take its redisConfig.
     */
    override fun onEnable() {
        INSTANCE = this
        Logger.setLogger(this.logger)
        Logger.info("Metamorphosis is being enabled...")

        saveDefaultConfig()
        loadFromConfig(config)
        consumer = SubscriberRunnable(this, shutdownLatch, metamorphosisConfig!!.redisConfig)
        producer = PublisherRunnable(producerQueue, shutdownLatch, metamorphosisConfig!!.redisConfig)
        Thread(consumer).start()
        Thread(producer).start()
        this.getCommand("meta")!!
            .setExecutor(this)
        Logger.info("Metamorphosis has been enabled.")

        // 60,000 ms, which Metrics turns into a 1,200-tick delay and period.
        Metrics.sendMetricsToLogRepeatedly(60 * 1000)
    }

    /**
     * Missing string keys fall back to localhost, MC and an empty password. The port has no
     * fallback here and takes whatever getInt returns.
     */
    private fun loadFromConfig (fc: FileConfiguration) {
        this.metamorphosisConfig = MetamorphosisConfig(
            RedisConfig(
                fc.getString("redis.ip") ?: "localhost",
                fc.getInt("redis.port"),
                fc.getString("redis.channel") ?: "MC",
                fc.getString("redis.password") ?: ""
            )
        )
    }

    /**
     * Both runnables are signalled before waiting. A failed await is swallowed, so stopKoin still
     * runs.
     */
    override fun onDisable() {
        this.producer!!.shutdown()
        this.consumer!!.shutdown()

        try {
            this.shutdownLatch.await()
        } catch (_: Exception) {}

        stopKoin()
    }

    /**
     * The key reaches the subscriber before the pair is queued. If offer() fails, the key stays
     * registered and false is returned.
     */
    fun send(key: String, value: String): Boolean {
        consumer?.addKey(key)
        return producerQueue.offer(Pair(key, value))
    }

    /**
     * Non-operators get no output. Returning true on every path keeps Bukkit from printing the
     * command usage.
     */
    override fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<String>): Boolean {
        if (sender.isOp) {
            if (args.isEmpty()) {
                sender.sendMessage("/meta test - sends test message and turn on test listener for that message")
                sender.sendMessage("/meta stat - shows statistics for last 5 minutes")
                sender.sendMessage("/meta stat now - shows statistics for last 30 seconds")
                sender.sendMessage("/meta stat 1m - shows statistics for last 1 minutes")
                sender.sendMessage("/meta stat 5m - shows statistics for last 5 minutes")
                sender.sendMessage("/meta stat 10m - shows statistics for last 10 minutes")
                sender.sendMessage("/meta stat 30m - shows statistics for last 30 minutes")
                sender.sendMessage("/meta stat 1h - shows statistics for last 1 hour")
            } else if (args.size == 1) {
                if (args[0] == "test") {
                    println("Sending: @ ${System.nanoTime()}")
                    val key = "Sample Key ${Random.nextInt(1000)}"
                    val value = "Sample Value ${Random.nextInt(1000)}"
                    val timestamp = System.nanoTime()
                    // This path offers straight to the queue, bypassing send(), so addKey is never
                    // called for the test key.
                    val success = producerQueue.offer(key to value)

                    if (success) {
                        sender.sendMessage("Send Success: $success @ $timestamp")
                        // A console sender gets a null UUID, so the listener only logs the timing.
                        val senderUUID: UUID? = if (sender is Player) sender.uniqueId else null

                        // Each test registers its own listener, which stays registered until a
                        // matching message arrives.
                        this.server.pluginManager.registerEvents(TestListener(senderUUID, key, value, timestamp), this)

                    } else {
                        sender.sendMessage("Send Failed @ ${System.nanoTime()}")
                    }
                } else if (args[0] == "stat") {
                    Metrics.sendMetricsToCommandSender(
                        sender, System.currentTimeMillis() - 300_000L
                    )
                }
            } else if (args.size == 2 && args[0] == "stat") {
                // Unknown suffixes fall back to 5 minutes. For example, "10m" gives 600,000, so
                // only samples received after now minus 600,000 ms are shown.
                val timespan = when (args[1]) {
                    "now" -> 30_000L
                    "1m" -> 60_000L
                    "5m" -> 300_000L
                    "10m" -> 600_000L
                    "30m" -> 1_800_000L
                    "1h" -> 3_600_000L
                    else -> 300_000L
                }

                Metrics.sendMetricsToCommandSender(
                    sender, System.currentTimeMillis() - timespan
                )
            }
        }

        return true
    }

    /**
     * Matches a message only when both key and value equal the test pair. The elapsed time is
     * nanoTime minus the send timestamp, in nanoseconds.
     */
    class TestListener(val senderUUID: UUID?, val testKey: String, val testValue: String, val timestamp: Long) :
        Listener {
        @EventHandler
        fun onMetamorphosisMessage(e: MetamorphosisReceiveEvent) {
            if (e.key == testKey && e.value == testValue) {
                Logger.info("Metamorphosis Message received (${e.key}, ${e.value}) took ${System.nanoTime() - timestamp}ns")
                // Delivers the result to the sender only if they are still online. A null UUID
                // matches no player.
                Bukkit.getOnlinePlayers().filter { senderUUID == it.uniqueId }
                    .forEach {
                        it.sendMessage("Metamorphosis Message received (${e.key}, ${e.value}) took ${System.nanoTime() - timestamp}ns")
                    }
                // Removes only this listener, so a later matching message is ignored.
                HandlerList.unregisterAll(this)
            }
        }
    }
}
