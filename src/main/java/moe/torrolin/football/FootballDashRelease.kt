package moe.torrolin.football

/**
 * elapsedMillis is the time since the previous press; impulse is only set for RELEASE.
 */
data class FootballDashRelease(
    val result: FootballDashReleaseResult,
    val elapsedMillis: Long = 0L,
    val impulse: Double = 0.0,
)
