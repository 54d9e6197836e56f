package moe.torrolin.football

/**
 * A swap-hands press taken as dash input; it is dropped once the service generation moves on.
 */
data class FootballDashClaim(
    val generation: Long,
    val input: FootballDashInput,
)
