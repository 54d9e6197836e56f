package moe.torrolin.football

/**
 * The yaw and held movement keys sampled when the swap-hands press was claimed.
 */
data class FootballDashInput(
    val yaw: Float,
    val forward: Boolean,
    val backward: Boolean,
    val left: Boolean,
    val right: Boolean,
)
