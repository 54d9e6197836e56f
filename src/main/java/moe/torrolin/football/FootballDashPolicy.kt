package moe.torrolin.football

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

import org.bukkit.util.Vector

object FootballDashPolicy {
    /**
     * The swap-hands key is dash input inside an enabled field's active area, or next to an active
     * test ball.
     */
    fun claimsInput(
        fields: Collection<FootballField>,
        location: FootballLocation,
        configured: Boolean,
        temporaryBallActive: Boolean,
        activeAreaSettings: FootballActiveAreaSettings,
    ): Boolean = configured && (temporaryBallActive ||
        fields.any { it.enabled && FootballActiveAreaPolicy.contains(it, location, activeAreaSettings) })

    /**
     * A charge runs exactly where a press would be claimed, so the bar and the timer agree.
     */
    fun tracksProgress(
        fields: Collection<FootballField>,
        location: FootballLocation,
        configured: Boolean,
        temporaryBallActive: Boolean,
        activeAreaSettings: FootballActiveAreaSettings,
    ): Boolean = claimsInput(fields, location, configured, temporaryBallActive, activeAreaSettings)

    fun snapshot(yaw: Float, forward: Boolean, backward: Boolean, left: Boolean, right: Boolean): FootballDashInput =
        FootballDashInput(yaw, forward, backward, left, right)

    fun acceptsClaim(running: Boolean, currentGeneration: Long, claim: FootballDashClaim): Boolean =
        running && claim.generation == currentGeneration

    /**
     * An invalid movement state is named first, so a flying player is not told to touch the ground.
     */
    fun rejection(settings: FootballDashSettings, state: FootballDashPlayerState): FootballDashRejection = when {
        state.spectator || state.flying || state.gliding || state.swimming || state.insideVehicle -> FootballDashRejection.INVALID_STATE
        state.holdingBall && !settings.allowWhileHolding -> FootballDashRejection.HOLDING_BLOCKED
        settings.requireGround && !state.onGround -> FootballDashRejection.GROUND_REQUIRED
        else -> FootballDashRejection.NONE
    }

    /**
     * Adds the impulse along the held keys (the look direction when none is held) and caps the
     * horizontal speed; the vertical speed is kept.
     */
    fun velocity(current: Vector, input: FootballDashInput, horizontalImpulse: Double, maxHorizontalSpeed: Double): FootballDashVelocity {
        // Yaw 0 faces +z and yaw 90 faces -x, so left of yaw 0 is +x.
        val radians = Math.toRadians(input.yaw.toDouble())
        val anyKey = input.forward || input.backward || input.left || input.right
        val ahead = if (anyKey) (if (input.forward) 1.0 else 0.0) - (if (input.backward) 1.0 else 0.0) else 1.0
        val side = (if (input.left) 1.0 else 0.0) - (if (input.right) 1.0 else 0.0)
        val directionX = -sin(radians) * ahead + cos(radians) * side
        val directionZ = cos(radians) * ahead + sin(radians) * side
        val length = hypot(directionX, directionZ)
        // Opposite keys cancel out, which leaves no direction.
        if (length < 1e-9 || horizontalImpulse <= 0.0) return FootballDashVelocity(FootballDashVelocityResult.NO_CHANGE, current)
        if (hypot(current.x, current.z) >= maxHorizontalSpeed) return FootballDashVelocity(FootballDashVelocityResult.SPEED_CAP, current)
        var x = current.x + directionX / length * horizontalImpulse
        var z = current.z + directionZ / length * horizontalImpulse
        val speed = hypot(x, z)
        if (speed > maxHorizontalSpeed) {
            x *= maxHorizontalSpeed / speed
            z *= maxHorizontalSpeed / speed
        }
        if (abs(x - current.x) < 1e-9 && abs(z - current.z) < 1e-9) return FootballDashVelocity(FootballDashVelocityResult.NO_CHANGE, current)
        return FootballDashVelocity(FootballDashVelocityResult.SUCCESS, Vector(x, current.y, z))
    }
}
