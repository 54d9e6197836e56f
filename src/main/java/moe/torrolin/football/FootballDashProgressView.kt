package moe.torrolin.football

/**
 * progress runs from 0 to 1; full is set once elapsedTicks reaches the full-charge ticks.
 */
data class FootballDashProgressView(
    val generation: Long,
    val elapsedTicks: Long,
    val progress: Double,
    val full: Boolean,
)
