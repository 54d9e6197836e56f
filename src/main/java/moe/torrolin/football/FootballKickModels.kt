package moe.torrolin.football

import java.util.UUID
import org.bukkit.GameMode
import org.bukkit.util.Vector

enum class FootballKickAction {
    PASS,
    POWER_SHOT,
}

enum class FootballKickLevel {
    ONE,
    TWO,
}

/**
 * Everything the ball's region thread needs to judge a kick without touching the Player. The
 * hitbox is the player's bounding box; timestampMillis is wall-clock time.
 */
data class FootballShotRequest(
    val playerId: UUID,
    val name: String,
    val world: String,
    val location: FootballLocation,
    val yaw: Float,
    val gameMode: GameMode,
    val timestampMillis: Long,
    val action: FootballKickAction,
    val hotbarSlot: Int,
    val hitbox: FootballBounds,
    val feedbackGeneration: FootballKickFeedbackGeneration,
)

/**
 * A click that did not hit a hitbox entity: the look ray from the eye, cut off at targetDistance
 * (the clicked block) when there is one.
 */
data class FootballAimRequest(
    val world: String,
    val eyeLocation: FootballLocation,
    val lookDirection: FootballAimVector,
    val targetDistance: Double?,
)

data class FootballAimVector(
    val x: Double,
    val y: Double,
    val z: Double,
)

data class FootballBounds(
    val minX: Double,
    val minY: Double,
    val minZ: Double,
    val maxX: Double,
    val maxY: Double,
    val maxZ: Double,
)

sealed interface FootballShotSubmission {
    data object Accepted : FootballShotSubmission

    data class Rejected(
        val reason: FootballShotRejectReason,
        val lifecycle: FootballShotLifecycleStamp? = null,
    ) : FootballShotSubmission
}

enum class FootballShotRejectReason {
    BALL_UNAVAILABLE,
    GOAL_LOCKED,
    BALL_HELD,
    MATCH_LOCKED,
    PLAYER_INELIGIBLE,
    OUT_OF_RANGE,
    DEDUPLICATED,
    QUEUE_FULL,
    LIFECYCLE_CHANGED,
}

/**
 * A shot queued for the ball's next tick. generation and hitboxId come from the lifecycle stamp
 * taken when the shot was accepted.
 */
data class FootballAcceptedShot(
    val request: FootballShotRequest,
    val lifecycle: FootballShotLifecycleStamp,
) {
    val generation: Long get() = lifecycle.ballGeneration
    val hitboxId: UUID get() = lifecycle.hitboxId
}

sealed interface FootballKickCooldownResult {
    data object Applied : FootballKickCooldownResult

    data class PlayerCooldown(val remainingMillis: Long) : FootballKickCooldownResult

    data class GlobalCooldown(val remainingMillis: Long) : FootballKickCooldownResult

    data object NoVelocityChange : FootballKickCooldownResult
}

/**
 * The outcome of one queued shot in a batch. Cooldown deadlines are on the monotonic millisecond
 * clock.
 */
sealed interface FootballKickAttemptOutcome {
    val shot: FootballAcceptedShot

    data class LifecycleRejected(override val shot: FootballAcceptedShot) : FootballKickAttemptOutcome

    data class Applied(override val shot: FootballAcceptedShot) : FootballKickAttemptOutcome

    data class PlayerCooldown(override val shot: FootballAcceptedShot, val deadlineMillis: Long) : FootballKickAttemptOutcome

    data class GlobalCooldown(override val shot: FootballAcceptedShot, val deadlineMillis: Long) : FootballKickAttemptOutcome

    data class NoVelocityChange(override val shot: FootballAcceptedShot) : FootballKickAttemptOutcome
}

/** The velocity after every shot of the batch, each shot's outcome, and the last applied shot. */
data class FootballKickBatchResult(
    val velocity: Vector,
    val outcomes: List<FootballKickAttemptOutcome>,
    val lastSuccessful: FootballAcceptedShot?,
)
