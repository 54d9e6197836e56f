package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.UUID
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.entity.Entity

/**
 * Everything the ball's region thread needs to judge a hold without touching the Player.
 * acceptedBallCenter is the ball centre the compensated aim found; when set, the range check uses
 * it instead of the live position.
 */
data class FootballHoldRequest(
    val playerId: UUID,
    val playerName: String,
    val world: String,
    val location: FootballLocation,
    val playerYaw: Float,
    val gameMode: GameMode,
    val mainHandMaterial: Material,
    val acceptedBallCenter: FootballLocation? = null,
)

enum class FootballHoldRejectReason {
    BALL_UNAVAILABLE,
    TASK_UNAVAILABLE,
    DEDUPLICATED,
    MATCH_LOCKED,
    HOLDING_DISABLED,
    BALL_ALREADY_HELD,
    GOAL_LOCKED,
    REQUIRED_ITEM_MISMATCH,
    PLAYER_INELIGIBLE,
    OUT_OF_RANGE,
    PLAYER_ALREADY_HOLDING,
}

/** Handed to the holder's follow timer; it names the runtime and the hold it was granted for. */
data class FootballHoldLease(
    val runtimeId: FootballFieldId,
    val generation: Long,
    val token: Long,
    val playerId: UUID,
)

/** The current hold of a ball; task is the holder's follow timer, cancelled when the hold ends. */
data class FootballBallHolder(
    val generation: Long,
    val token: Long,
    val playerId: UUID,
    val playerName: String,
    val task: ScheduledTask,
)

enum class FootballReleaseAction {
    THROW,
    PLACE,
}

/** yaw and hotbarSlot are 0 for PLACE. */
data class FootballReleaseRequest(
    val playerId: UUID,
    val world: String,
    val yaw: Float,
    val gameMode: GameMode,
    val hotbarSlot: Int,
    val action: FootballReleaseAction,
)

/** The ball a compensated aim hit: its hitbox entity and its centre. */
data class FootballCompensatedBallTarget(
    val entity: Entity,
    val center: FootballLocation,
)
