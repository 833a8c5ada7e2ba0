/*
 * Sets up the plugin for tests on a server in a fresh temp folder. It copies the Metamorphosis
 * logger's messages into log, loads the plugin from the test classpath's plugin.yml and blocks
 * until the Redis subscription is logged. Declaration order matters: the first init adds the
 * handler before the plugin loads, so messages logged while enabling are caught. RecordingSender
 * keeps what commands send back, and waitFor polls until a result appears.
 */
package fish.evatuna.metamorphosis

import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.apache.commons.pool2.impl.GenericObjectPoolConfig
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.junit.jupiter.api.Assertions.fail
import redis.clients.jedis.JedisPooled

/** The stand-in server in a new folder, with this build's plugin and its bundled config.yml enabled on it. */
class TestServer {
    val server = Server(Files.createTempDirectory("server").toFile())
    val log: MutableList<String> = CopyOnWriteArrayList()
    /**
     * JavaPlugin.getLogger uses Logger.getLogger with the plugin's name, so a plugin named
     * Metamorphosis logs into this logger.
     */
    private val logger = Logger.getLogger("Metamorphosis")
    private val handler = object : Handler() {
        // Keeps only the raw message, without its level or parameters.
        override fun publish(record: LogRecord) { log.add(record.message) }
        override fun flush() {}
        override fun close() {}
    }

    init {
        logger.addHandler(handler)
    }

    val plugin = server.load(javaClass.classLoader, javaClass.getResource("/plugin.yml")!!) as Metamorphosis
    val redis: RedisConfig = plugin.metamorphosisConfig!!.redisConfig

    init {
        // Without this wait, a test could publish before the plugin listens and lose its message.
        waitFor { log.firstOrNull { it.startsWith("Metamorphosis has subscribed to channel ${redis.channel}") } }
    }

    /**
     * Each call opens a new pool, which the caller must close.
     */
    fun jedis() = JedisPooled(GenericObjectPoolConfig(), redis.ip, redis.port, 2000, redis.password)

    fun stop() {
        server.stop()
        // Removed so that TestServers built later do not also feed this log.
        logger.removeHandler(handler)
    }
}

class RecordingSender(private val op: Boolean = true) : CommandSender {
    val messages: MutableList<String> = CopyOnWriteArrayList()
    override fun isOp() = op
    override fun sendMessage(message: String) { messages.add(message) }
}

/** Polls until the probe gives a value, for at most ten seconds. */
fun <T> waitFor(probe: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // A null result means "not yet". Any value that is not null, even false, ends the wait,
        // which is why callers use takeIf.
        probe()?.let { return it }
        Thread.sleep(20)
    }
    // fail throws, so this line never returns normally.
    return fail("timed out")
}
