/*
 * Builds the dash charge view from elapsed wall time, or returns null when there is no charge
 * start or the full charge is not positive.
 */
package moe.torrolin.football

object FootballDashProgressPolicy {
    fun view(
        generation: Long,
        startedAtMillis: Long?,
        nowMillis: Long,
        fullChargeTicks: Long,
    ): FootballDashProgressView? {
        if (startedAtMillis == null || fullChargeTicks <= 0L) return null
        // Milliseconds become 50 ms ticks, with negative time counted as zero, so 1200 ms against
        // a full charge of 20 gives 24 ticks, progress 1.0 and full.
        val elapsed = (nowMillis - startedAtMillis).coerceAtLeast(0L) / 50L
        val progress = (elapsed.toDouble() / fullChargeTicks.toDouble()).coerceIn(0.0, 1.0)
        return FootballDashProgressView(
            generation,
            elapsed,
            progress,
            elapsed >= fullChargeTicks,
        )
    }
}
