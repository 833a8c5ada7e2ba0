/*
 * Keeps latency samples in memory, ordered by reception time and capped by evicting the oldest.
 * Each report copies the queue and hands the copy to an async runnable. Reports go once to a
 * command sender, or on a repeating timer to the log.
 */
package fish.evatuna.metamorphosis

import java.util.PriorityQueue
import org.bukkit.command.CommandSender
import org.bukkit.scheduler.BukkitRunnable

object Metrics {
    val MAX_SAMPLE_SIZE = 100_000
    /**
     * PriorityQueue is unbounded, so add() keeps it at MAX_SAMPLE_SIZE by evicting the
     * earliest-received samples.
     */
    val queue = PriorityQueue<MetricData>(MAX_SAMPLE_SIZE)

    fun add(key: String, keyCreationTime: Long) {
        val metricData = MetricData(key, keyCreationTime, System.currentTimeMillis())
        // Once 100,000 samples are held, the earliest received are polled before the new one is
        // offered.
        while (queue.size >= MAX_SAMPLE_SIZE) {queue.poll()}
        queue.offer(metricData)
    }

    fun sendMetricsToCommandSender(sender: CommandSender, after: Long) {
        // The async task gets a copy, so it never iterates the live queue while add() changes it.
        val pq = PriorityQueue<MetricData>(queue)

        SendMetricsRunnable(sender, after, pq).runTaskAsynchronously(Metamorphosis.instance!!)
    }

    /**
     * The duration is given in ms and converted to ticks at 20 per second, so 60,000 ms becomes
     * 1,200 ticks. Anything under 1,000 ms gives 0.
     */
    fun sendMetricsToLogRepeatedly(duration: Long) {
        object : BukkitRunnable() {
            override fun run() {
                val pq = PriorityQueue<MetricData>(queue)

                ReportMetricsRunnable(System.currentTimeMillis() - duration, pq).runTaskAsynchronously(
                    Metamorphosis.instance!!
                )
            }
        }.runTaskTimer(Metamorphosis.instance!!, (duration / 1000) * 20, (duration / 1000) * 20)
    }
}
