/*
 * Drains and filters the queue like the logging report does. The full DescriptiveStatistics and
 * Frequency dumps and the latest reception time then go to one command sender as a single
 * newline-joined message. The queue is consumed, and the message is sent from a main-thread task.
 */
package fish.evatuna.metamorphosis

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.PriorityQueue
import kotlin.math.max

import org.apache.commons.math3.stat.Frequency
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.bukkit.command.CommandSender
import org.bukkit.scheduler.BukkitRunnable

class SendMetricsRunnable(
    val sender: CommandSender,
    val after: Long,
    val pq: PriorityQueue<MetricData>
) : BukkitRunnable() {
    override fun run() {
        val latencyStat = DescriptiveStatistics()
        val keyFrequency = Frequency()
        // With no samples this stays -1, which formats as one millisecond before the epoch.
        var lastKeyReceptionTime = -1L
        var skipped = 0

        // Leading records received before `after` are dropped and counted until the head meets the
        // cutoff.
        while (pq.isNotEmpty() && pq.peek().keyReceptionTime < after) {
            pq.poll()
            skipped++
        }

        val size = pq.size

        while (pq.isNotEmpty()) {
            with (pq.poll()) {
                latencyStat.addValue((keyReceptionTime - keyCreationTime).toDouble())
                keyFrequency.addValue(key)
                lastKeyReceptionTime = max(lastKeyReceptionTime, keyReceptionTime)
            }
        }

        // Reception times are read as epoch milliseconds and shown in the JVM's default zone on a
        // 12-hour clock with AM/PM.
        val lastReceptionLocalDateTime = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(lastKeyReceptionTime),
            ZoneId.systemDefault()
        )

        val messages = listOf(
            "Sample Size: $size, Skipped = $skipped",
            "============================",
            "",
            "Latency Metric",
            latencyStat.toString(),
            "============================",
            "",
            "Key Frequency",
            keyFrequency.toString(),
            "",
            "============================",
            "Last Key Reception Time: ${lastReceptionLocalDateTime.format(DateTimeFormatter.ofPattern("yyyy/MM/dd hh:mm:ss a"))}"
        )
        // `runTask` defers the send to the main thread, and the closure captures `sender`.
        object : BukkitRunnable() {
            override fun run() {
                sender.sendMessage(messages.joinToString(separator = "\n"))
            }
        }.runTask(Metamorphosis.INSTANCE!!)
    }
}
