/*
 * Empties a queue of metric records and builds a log summary of them. Leading records received
 * before `after` are dropped. The rest give a median latency with its range, plus up to ten keys
 * with their counts. The queue is consumed by polling. The finished lines go to a second runnable
 * that `runTask` runs on the server's main thread.
 */
package fish.evatuna.metamorphosis

import java.util.Collections
import java.util.PriorityQueue
import kotlin.math.max

import org.apache.commons.math3.stat.Frequency
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import org.bukkit.scheduler.BukkitRunnable

class ReportMetricsRunnable(
    val after: Long,
    val pq: PriorityQueue<MetricData>
) : BukkitRunnable() {
    override fun run() {
        val latencyStat = DescriptiveStatistics()
        val keyFrequency = Frequency()
        var lastKeyReceptionTime = -1L
        var skipped = 0

        // Only the head is checked, so skipping stops at the first record received at or after
        // `after`, and `skipped` counts just those dropped records.
        while (pq.isNotEmpty() && pq.peek().keyReceptionTime < after) {
            pq.poll()
            skipped++
        }

        val size = pq.size

        while (pq.isNotEmpty()) {
            with (pq.poll()) {
                // Latency is reception time minus creation time, in whatever unit those fields
                // share.
                latencyStat.addValue((keyReceptionTime - keyCreationTime).toDouble())
                keyFrequency.addValue(key)
                lastKeyReceptionTime = max(lastKeyReceptionTime, keyReceptionTime)
            }
        }

        // With no samples left, DescriptiveStatistics returns NaN for the percentile, min and max.
        val messages = mutableListOf("[Meta Latency Stat] Sample Size: $size, Skipped: $skipped, Latency: ${latencyStat.getPercentile(50.0)} (${latencyStat.min} ~ ${latencyStat.max})")

        // The capacity below is kept at least 1 because PriorityQueue rejects a capacity of zero,
        // which an empty sample would give.
        val iter = keyFrequency.valuesIterator()

        // Keys in reverse natural order; the first ten are reported
        val pq = PriorityQueue<Comparable<*>>(maxOf(size, 1), Collections.reverseOrder())

        while (iter.hasNext()) {
            pq.add(iter.next())
        }

        var count = 10
        while (pq.isNotEmpty() && count > 0) {
            val v = pq.poll()
            messages.add("[Meta Key Stat] Key: $v Count: ${keyFrequency.getCount(v)}")
            count -= 1
        }

        // The closure captures `messages`, and nothing is logged if the plugin instance or its
        // logger is null.
        object : BukkitRunnable() {
            override fun run() {
                Metamorphosis.instance?.logger?.let { logger ->
                    messages.forEach {
                        logger.info(it)
                    }
                }
            }
        }.runTask(Metamorphosis.INSTANCE!!)
    }
}
