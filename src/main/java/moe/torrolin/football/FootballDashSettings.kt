package moe.torrolin.football

/**
 * Defaults are config.yml's player-abilities.dash defaults; the tick values are 50 ms server ticks.
 */
data class FootballDashSettings(
    val enabled: Boolean = true,
    val minimumReleaseTicks: Long = 10L,
    val fullChargeTicks: Long = 50L,
    val curveExponent: Double = 2.0,
    val minimumHorizontalImpulse: Double = 0.24,
    val maximumHorizontalImpulse: Double = 0.80,
    val maxHorizontalSpeed: Double = 1.10,
    val requireGround: Boolean = false,
    val allowWhileHolding: Boolean = false,
    val sound: String = "ENTITY_PLAYER_ATTACK_SWEEP",
    val soundVolume: Float = 0.7f,
    val soundPitch: Float = 1.3f,
    val particleCount: Int = 6,
)
