/*
 * Decides whether a player may take hold of the ball and validates later use of that hold.
 * Requests pass ordered checks, and the first failure is the reported reason. Reach is measured
 * from the player's body cylinder, not from the feet point. A granted hold is tracked by a lease
 * whose generation, token and player must still match the live holder. Helpers place the held ball
 * ahead of the player and test a drop spot against collision boxes.
 */
package moe.torrolin.football

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.bukkit.util.BoundingBox

object FootballBallHolding {
    /**
     * Non-null means the hold is refused. Range is measured from the requesting player.
     */
    fun rejectReason(
        field: FootballField,
        ball: FootballLocation,
        request: FootballHoldRequest,
        settings: FootballBallSettings,
        holder: FootballBallHolder?,
        goal: FootballGoalLock?,
        allowTotalArea: Boolean = false,
        scope: FootballInteractionScope = FootballInteractionScope.FIELD,
    ): FootballHoldRejectReason? =
        when {
            !settings.holding.enabled -> FootballHoldRejectReason.HOLDING_DISABLED
            holder != null -> FootballHoldRejectReason.BALL_ALREADY_HELD
            goal != null -> FootballHoldRejectReason.GOAL_LOCKED
            // The item check applies only when split controls are on.
            settings.shoot.splitControlsEnabled &&
                request.mainHandMaterial != settings.holding.requiredItem ->
                FootballHoldRejectReason.REQUIRED_ITEM_MISMATCH
            request.world != ball.world ||
                !FootballBallInteraction.eligible(
                    field,
                    request.location,
                    request.gameMode,
                    allowTotalArea,
                    scope,
                ) -> FootballHoldRejectReason.PLAYER_INELIGIBLE
            !withinRange(ball, request.location, settings) ->
                FootballHoldRejectReason.OUT_OF_RANGE
            else -> null
        }

    fun canCatch(
        field: FootballField,
        ball: FootballLocation,
        request: FootballHoldRequest,
        settings: FootballBallSettings,
        holder: FootballBallHolder?,
        goal: FootballGoalLock?,
        allowTotalArea: Boolean = false,
        scope: FootballInteractionScope = FootballInteractionScope.FIELD,
    ): Boolean = rejectReason(field, ball, request, settings, holder, goal, allowTotalArea, scope) == null

    fun withinRange(
        ball: FootballLocation,
        player: FootballLocation,
        settings: FootballBallSettings,
    ): Boolean {
        if (ball.world != player.world) return false
        // Reach is measured as the horizontal gap beyond playerRadius and the vertical gap below
        // the feet or above playerHeight. For example, with radius 0.3 and height 1.8, a ball 1.3
        // blocks away at head height gives horizontal 1.0 and vertical 0.
        val horizontalDistance = sqrt((ball.x - player.x).pow(2) + (ball.z - player.z).pow(2))
        val horizontal = max(0.0, horizontalDistance - settings.movement.playerRadius)
        val vertical =
            when {
                ball.y < player.y -> player.y - ball.y
                ball.y > player.y + settings.movement.playerHeight -> ball.y - player.y - settings.movement.playerHeight
                else -> 0.0
            }
        // Squares are compared to avoid a square root, and the 1e-9 slack keeps a distance exactly
        // equal to range inside.
        return horizontal * horizontal + vertical * vertical <=
            settings.holding.range * settings.holding.range + 1.0e-9
    }

    fun center(
        player: FootballLocation,
        yaw: Float,
        settings: FootballHoldingSettings,
    ): FootballLocation {
        // Yaw 0 faces +z, so x gets -sin and z gets +cos; yaw 90 moves the ball forwardOffset
        // toward -x.
        val yawRadians = Math.toRadians(yaw.toDouble())
        return player.copy(
            x = player.x - sin(yawRadians) * settings.forwardOffset,
            y = player.y + settings.heightOffset,
            z = player.z + cos(yawRadians) * settings.forwardOffset,
        )
    }

    /**
     * A lease stays valid only if the global generation is unchanged and the live holder has the
     * same generation, token and player.
     */
    fun accepts(
        currentGeneration: Long,
        holder: FootballBallHolder?,
        lease: FootballHoldLease,
    ): Boolean =
        currentGeneration == lease.generation &&
            holder != null &&
            holder.generation == lease.generation &&
            holder.token == lease.token &&
            holder.playerId == lease.playerId

    /**
     * True when the ball sphere at center hits none of the boxes, so an empty collection counts as
     * clear.
     */
    fun releaseClear(
        center: FootballLocation,
        radius: Double,
        boxes: Collection<BoundingBox>,
    ): Boolean = boxes.none { FootballBallPhysics.sphereBoxCollision(center, radius, it) != null }
}
