/*
 * Checks FootballKickCooldownState.consumeIfAllowedAndChanged. It starts a player cooldown and a
 * global cooldown only when a kick actually changes the ball's velocity, and otherwise reports the
 * cooldown with the most time left, in milliseconds.
 */
package moe.torrolin.football

import java.util.UUID
import moe.torrolin.football.FootballKickCooldownResult as Cooldown
import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballKickCooldownStateTest {
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()
    private val still = Vector()
    private val kicked = Vector(0.0, 0.0, 1.0)

    @Test
    fun `only a kick that changes the ball consumes, and the longer running cooldown is reported`() {
        val shoot = FootballShootSettings(playerCooldownTicks = 6L, globalCooldownTicks = 4L)
        val state = FootballKickCooldownState()
        fun kick(player: UUID, now: Long, after: Vector = kicked) = state.consumeIfAllowedAndChanged(player, now, shoot, still, after)
        assertEquals(Cooldown.NoVelocityChange, kick(a, 1_000L, Vector()))
        // A non-finite velocity also counts as no change.
        assertEquals(Cooldown.NoVelocityChange, kick(a, 1_000L, Vector(Double.NaN, 0.0, 0.0)))
        assertTrue(state.allowed(a, 1_000L) && state.globalUntil == 0L)
        assertEquals(Cooldown.Applied, kick(a, 1_000L))
        // After the kick at 1 000, player a waits 6 ticks until 1 300 and everyone waits 4 ticks
        // until 1 200, so a has 300 ms left.
        assertEquals(Cooldown.PlayerCooldown(300L), kick(a, 1_000L))
        assertEquals(Cooldown.GlobalCooldown(200L), kick(b, 1_000L))
        assertEquals(Cooldown.PlayerCooldown(100L), kick(a, 1_200L))
        assertEquals(Cooldown.Applied, kick(b, 1_200L))
        // b's kick at 1 200 restarted the global cooldown until 1 400, which is now longer than
        // a's remaining 100 ms.
        assertEquals(Cooldown.GlobalCooldown(200L), kick(a, 1_200L))
        val even = FootballShootSettings(playerCooldownTicks = 4L, globalCooldownTicks = 4L)
        val tied = FootballKickCooldownState()
        tied.consumeIfAllowedAndChanged(a, 0L, even, still, kicked)
        // When both have equal time left, the player cooldown is reported.
        assertEquals(Cooldown.PlayerCooldown(200L), tied.consumeIfAllowedAndChanged(a, 0L, even, still, kicked))
    }
}
