/*
 * Holds at most one value in flight and one pending, ordered by sequence. A newer offer either
 * starts straight away or replaces the pending value. Completing the in-flight sequence promotes
 * the pending value to in flight.
 */
package moe.torrolin.football

internal class FootballRenderLane<T>(
    private val sequenceOf: (T) -> Long,
) {
    private var inFlight: T? = null
    private var pending: T? = null

    @Synchronized
    fun offer(value: T): T? {
        val sequence = sequenceOf(value)
        val newest =
            maxOf(
                inFlight?.let(sequenceOf) ?: Long.MIN_VALUE,
                pending?.let(sequenceOf) ?: Long.MIN_VALUE,
            )
        // Drops offers no newer than either held value; for example, with 5 in flight and 7
        // pending, offering 6 returns null.
        if (sequence <= newest) return null
        if (inFlight == null) {
            inFlight = value
            return value
        }
        pending = value
        return null
    }

    @Synchronized
    fun complete(sequence: Long): T? {
        // A stale or unknown sequence leaves both slots unchanged.
        if (inFlight?.let(sequenceOf) != sequence) return null
        inFlight = null
        val next = pending
        pending = null
        if (next != null) inFlight = next
        return next
    }

    @Synchronized
    fun clear() {
        inFlight = null
        pending = null
    }

    @Synchronized
    fun snapshot(): Pair<Long?, Long?> =
        inFlight?.let(sequenceOf) to pending?.let(sequenceOf)
}
