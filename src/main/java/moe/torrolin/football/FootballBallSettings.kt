package moe.torrolin.football

import org.bukkit.Material

/**
 * One immutable snapshot of the ball configuration. Every default is the config.yml default, so
 * the no-argument instance matches a fresh install.
 */
data class FootballBallSettings(
    val displayMaterial: String = "PLAYER_HEAD",
    val skinBase64: String = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzhlNGE3MGI3YmJjZDdhOGMzMjJkNTIyNTIwNDkxYTI3ZWE2YjgzZDYwZWNmOTYxZDJiNGVmYmJmOWY2MDVkIn19fQ==",
    val diameter: Double = 0.8,
    val visualScale: Double = 0.94,
    val viewRange: Float = 1.0f,
    val rollingEnabled: Boolean = true,
    val rollingSpeedMultiplier: Double = 1.0,
    val recoveryDelayTicks: Long = 20L,
    val physics: FootballPhysicsSettings = FootballPhysicsSettings(),
    val movement: FootballMovementSettings = FootballMovementSettings(),
    val stopping: FootballStoppingSettings = FootballStoppingSettings(),
    val shoot: FootballShootSettings = FootballShootSettings(),
    val holding: FootballHoldingSettings = FootballHoldingSettings(),
    val kickSound: FootballKickSoundSettings = FootballKickSoundSettings(),
    val testBall: FootballTemporaryBallSettings = FootballTemporaryBallSettings(),
    val recovery: FootballRecoverySettings = FootballRecoverySettings(),
    val goal: FootballGoalSettings = FootballGoalSettings(),
    val feedback: FootballFeedbackSettings = FootballFeedbackSettings(),
) {
    val radius: Double get() = diameter / 2.0
}

data class FootballPhysicsSettings(
    val gravity: Double = 0.07,
    val groundFriction: Double = 0.04,
    val airDrag: Double = 0.002,
    val wallBounce: Double = 0.7,
    val groundBounce: Double = 0.5,
    val restSpeed: Double = 0.02,
    val maxSpeed: Double = 2.5,
    val maxUpwardSpeed: Double = 1.2,
    val maxStepDistance: Double = 0.2,
)

/**
 * The player cylinder (radius, height) and the push a walking or sprinting player gives the ball.
 */
data class FootballMovementSettings(
    val walkImpulse: Double = 0.08,
    val sprintImpulse: Double = 0.14,
    val playerRadius: Double = 0.30,
    val playerHeight: Double = 1.80,
    val controlSpeedMultiplier: Double = 1.0,
    val controlMaxSpeedChange: Double = 0.12,
)

/**
 * A sneaking player stops a ball whose centre is at most maxBallCenterHeight up, dropping it onto
 * ground at most maxGroundDrop below.
 */
data class FootballStoppingSettings(
    val enabled: Boolean = true,
    val maxBallCenterHeight: Double = 0.9,
    val maxGroundDrop: Double = 1.0,
)

/**
 * range is the farthest a player may be from the ball to kick it.
 */
data class FootballShootSettings(
    val splitControlsEnabled: Boolean = true,
    val horizontalImpulse: Double = 0.9,
    val verticalImpulse: Double = 0.42,
    val passHorizontalMultiplier: Double = 0.6,
    val passVerticalMultiplier: Double = 0.45,
    val pass: FootballKickProfile = FootballKickProfile(
        levelOne = FootballShotImpulse(0.54, 0.03),
        levelTwo = FootballShotImpulse(0.72, 0.05),
    ),
    val powerShot: FootballKickProfile = FootballKickProfile(
        levelOne = FootballShotImpulse(0.98, 0.55),
        levelTwo = FootballShotImpulse(1.10, 0.68),
    ),
    val directionDispersion: FootballShotDirectionDispersionSettings =
        FootballShotDirectionDispersionSettings(enabled = true),
    val range: Double = 4.5,
    val playerCooldownTicks: Long = 20L,
    val globalCooldownTicks: Long = 0L,
    val hitboxWidth: Float = 1.1f,
    val hitboxHeight: Float = 1.1f,
)

/** Impulses of one kick kind for hotbar level ONE and TWO. */
data class FootballKickProfile(
    val levelOne: FootballShotImpulse,
    val levelTwo: FootballShotImpulse,
)

data class FootballShotImpulse(
    val horizontal: Double,
    val vertical: Double,
)

/**
 * The default instance is disabled; its numbers are the config defaults, which pass the
 * validation in FootballShotDirectionDispersionConfigRules.
 */
data class FootballShotDirectionDispersionSettings(
    val enabled: Boolean = false,
    val startHorizontalSpeed: Double = 1.0,
    val fullHorizontalSpeed: Double = 1.8,
    val minimumAngleDegrees: Double = 10.0,
    val maximumAngleDegrees: Double = 28.0,
    val curveExponent: Double = 2.0,
    val powerShotBaseMinimumAngleDegrees: Double = 0.3,
    val powerShotBaseMaximumAngleDegrees: Double = 1.0,
)

data class FootballHoldingSettings(
    val enabled: Boolean = true,
    val requiredItem: Material = Material.BRUSH,
    val range: Double = 2.0,
    val forwardOffset: Double = 0.70,
    val heightOffset: Double = 2.20,
)

/** sound is a namespaced key or a Sound constant name. */
data class FootballKickSoundSettings(
    val sound: String = "ENTITY_PLAYER_ATTACK_STRONG",
    val volume: Float = 0.8f,
    val pitch: Float = 0.9f,
)

data class FootballTemporaryBallSettings(
    val idleTimeoutTicks: Long = 600L,
)

/**
 * Ticks outside the total area or the play area before the ball is returned, how long a resting
 * ball may lie still, how long an awake ball may make less than stuckProgressDistance progress,
 * and the radius around the spawn within which a resting ball already counts as returned.
 */
data class FootballRecoverySettings(
    val totalAreaTicks: Int = 60,
    val playAreaTicks: Int = 100,
    val stillTicks: Long = 600L,
    val stuckTicks: Int = 100,
    val stuckProgressDistance: Double = 0.05,
    val spawnSafeRadius: Double = 1.0,
)

/** Delay between a goal and the ball's return to the spawn. */
data class FootballGoalSettings(
    val resetDelayTicks: Long = 60L,
)

data class FootballFeedbackSettings(
    val actionBarEnabled: Boolean = true,
    val actionBarPeriodTicks: Long = 5L,
    val goalSound: String = "ENTITY_PLAYER_LEVELUP",
    val goalSoundVolume: Float = 1.0f,
    val goalSoundPitch: Float = 1.0f,
    val goalParticle: String = "FIREWORK",
    val goalParticleCount: Int = 24,
    val titleFadeInTicks: Long = 5L,
    val titleStayTicks: Long = 40L,
    val titleFadeOutTicks: Long = 10L,
)
