/*
 * Maps any input, including zero or negative values, into 20..72,000 ticks. For example, 5 becomes
 * 20 and 100,000 becomes 72,000.
 */
package moe.torrolin.football

/** Clamps temporary-ball configuration without Bukkit dependencies. */
object FootballTemporaryBallConfigRules {
    const val MIN_IDLE_TIMEOUT_TICKS: Long = 20L
    const val MAX_IDLE_TIMEOUT_TICKS: Long = 72_000L

    fun idleTimeoutTicks(value: Long): Long = value.coerceIn(MIN_IDLE_TIMEOUT_TICKS, MAX_IDLE_TIMEOUT_TICKS)
}
