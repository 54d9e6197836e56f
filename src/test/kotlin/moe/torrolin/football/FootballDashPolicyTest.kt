/*
 * Checks FootballDashPolicy in two parts. rejection picks the reason a player may not dash, and
 * velocity adds a dash impulse to the current velocity, using a snapshot of yaw and movement keys
 * and a horizontal speed cap. The helpers build an on-ground state with every other flag off, and
 * a snapshot with the right key released and a cap of 1.1.
 */
package moe.torrolin.football

import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballDashPolicyTest {
    private fun state(
        onGround: Boolean = true,
        flying: Boolean = false,
        gliding: Boolean = false,
        swimming: Boolean = false,
        insideVehicle: Boolean = false,
        spectator: Boolean = false,
        holdingBall: Boolean = false,
    ) = FootballDashPlayerState(onGround, flying, gliding, swimming, insideVehicle, spectator, holdingBall)

    @Test
    fun `an invalid state is named before holding and holding before ground`() {
        val strict = FootballDashSettings(requireGround = true)
        val invalid = listOf(state(flying = true), state(gliding = true), state(swimming = true), state(insideVehicle = true), state(spectator = true))
        // Each invalid flag wins, even for a player who is also airborne and holding the ball.
        invalid.forEach { assertEquals(FootballDashRejection.INVALID_STATE, FootballDashPolicy.rejection(strict, it.copy(onGround = false, holdingBall = true))) }
        val airborneHolder = state(onGround = false, holdingBall = true)
        assertEquals(FootballDashRejection.HOLDING_BLOCKED, FootballDashPolicy.rejection(strict, airborneHolder))
        // Once holding is allowed, requireGround refuses the airborne holder.
        assertEquals(FootballDashRejection.GROUND_REQUIRED, FootballDashPolicy.rejection(strict.copy(allowWhileHolding = true), airborneHolder))
        // Default settings do not require the ground.
        assertEquals(FootballDashRejection.NONE, FootballDashPolicy.rejection(FootballDashSettings(allowWhileHolding = true), airborneHolder))
        assertEquals(FootballDashRejection.NONE, FootballDashPolicy.rejection(strict, state()))
    }

    private fun dash(current: Vector, yaw: Float, impulse: Double, forward: Boolean = false, backward: Boolean = false, left: Boolean = false) =
        FootballDashPolicy.velocity(current, FootballDashPolicy.snapshot(yaw, forward, backward, left, false), impulse, 1.1)

    private fun assertVelocity(x: Double, y: Double, z: Double, actual: FootballDashVelocity) {
        assertEquals(FootballDashVelocityResult.SUCCESS, actual.result)
        // Rounds to six decimals so the comparison is exact.
        assertEquals(listOf(x, y, z), listOf(actual.velocity.x, actual.velocity.y, actual.velocity.z).map { Math.round(it * 1e6) / 1e6 })
    }

    @Test
    fun `the impulse follows the keys or the look and keeps the vertical speed`() {
        // At yaw 0, forward is +z, and the -0.2 vertical speed passes through unchanged.
        assertVelocity(0.0, -0.2, 0.5, dash(Vector(0.0, -0.2, 0.0), 0f, 0.5, forward = true))
        // At yaw 0, left points along +x.
        assertVelocity(0.5, 0.0, 0.0, dash(Vector(0.0, 0.0, 0.0), 0f, 0.5, left = true))
        // With no key pressed, the impulse follows the look, and yaw 90 faces -x.
        assertVelocity(-0.5, 0.0, 0.0, dash(Vector(0.0, 0.0, 0.0), 90f, 0.5))
        // Forward and backward cancel out, which leaves no direction.
        assertEquals(FootballDashVelocityResult.NO_CHANGE, dash(Vector(0.0, 0.0, 0.0), 0f, 0.5, forward = true, backward = true).result)
        assertEquals(FootballDashVelocityResult.NO_CHANGE, dash(Vector(0.0, 0.0, 0.0), 0f, 0.0).result)
    }

    @Test
    fun `horizontal speed is capped`() {
        // 0.5 plus 2.0 along z would reach 2.5, so it is cut to 1.1, and y is untouched.
        assertVelocity(0.0, 0.3, 1.1, dash(Vector(0.0, 0.3, 0.5), 0f, 2.0))
        // 0.9 plus 0.5 would reach 1.4, which is above the cap.
        assertVelocity(0.0, 0.0, 1.1, dash(Vector(0.0, 0.0, 0.9), 0f, 0.5, forward = true))
        val atCap = dash(Vector(0.0, 0.0, 1.1), 180f, 0.5)
        // Already at the cap, a dash facing -z reports SPEED_CAP and leaves z at 1.1.
        assertEquals(FootballDashVelocityResult.SPEED_CAP, atCap.result)
        assertEquals(1.1, atCap.velocity.z)
    }
}
