/*
 * Key latency sample, ordered by reception time so a priority queue yields the oldest first.
 */
package fish.evatuna.metamorphosis

data class MetricData(val key: String, val keyCreationTime: Long, val keyReceptionTime: Long) : Comparable<MetricData> {
    override fun compareTo(other: MetricData): Int {
        return this.keyReceptionTime.compareTo(other.keyReceptionTime)
    }
}
