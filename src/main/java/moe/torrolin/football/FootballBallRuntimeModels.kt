package moe.torrolin.football

import java.util.UUID
import org.bukkit.util.Vector

/** The side credited with a goal: entering the red goal scores for BLUE, and vice versa. */
enum class FootballScoringSide {
    RED,
    BLUE,
}

/** Where the ball first entered a goal: segment index, time on the segment timeline, position. */
data class FootballGoalEntry(
    val scoringSide: FootballScoringSide,
    val segmentIndex: Int,
    val time: Double,
    val position: FootballLocation,
)

/**
 * Set between a goal and the ball's reset. token makes recording the goal idempotent and is the
 * goal token a delayed reset expects.
 */
data class FootballGoalLock(
    val scoringSide: FootballScoringSide,
    val scorer: FootballController?,
    val token: Long,
)

/** The player who last controlled the ball, and how. */
data class FootballController(
    val playerId: UUID,
    val playerName: String,
    val touchKind: FootballTouchKind,
)

enum class FootballTouchKind {
    SHOT,
    HOLD,
    BODY,
    STOPPING,
}

/** horizontalInfluence is the push along direction; impactTime is when in the tick it lands. */
data class FootballTouchCandidate(
    val playerId: UUID,
    val playerName: String,
    val horizontalInfluence: Double,
    val direction: Vector,
    val impactTime: Double,
)

enum class FootballBallStatus(val messageKey: String) {
    SPAWNED("ball_status_spawned"),
    DISABLED("ball_status_disabled"),
    /** The ball's world or chunk is not loaded. */
    WAITING("ball_status_waiting"),
    /** Between a recovery and the ball's return to the spawn. */
    RECOVERING("ball_status_recovering"),
}

data class FootballBallFeedbackView(
    val field: FootballField,
    val status: FootballBallStatus,
    val controller: FootballController?,
    val goal: FootballGoalLock?,
)

/** Only a ball out of play shows the out title; every reason has an action bar line. */
enum class FootballRecoveryReason(val messageKey: String, val showsTitle: Boolean = false) {
    OUT_OF_PLAY("ball_recovery_out_of_play", showsTitle = true),
    IDLE("ball_recovery_idle"),
    STUCK("ball_recovery_stuck"),
}

/**
 * What a delayed reset expects to find when it commits. Null tokens are not checked.
 */
data class FootballBallResetExpectation(
    val generation: Long,
    val stillToken: Long? = null,
    val goalToken: Long? = null,
    val holdToken: Long? = null,
    val requireNoScheduledTick: Boolean = false,
)

enum class FootballBallRuntimeKind {
    FIELD,
    TEMPORARY,
}

enum class FootballInteractionScope {
    FIELD,
    OPEN_WORLD,
}

enum class FootballTechnicalDisposition {
    RESET,
    REMOVE,
}
