/*
 * Checks FootballKickBatchProcessor.apply, which runs queued shots in order against one ball
 * velocity and one cooldown state. It returns an outcome for each shot, the final velocity and the
 * last applied shot. The final lambda decides whether a shot's lifecycle is still current.
 */
package moe.torrolin.football

import java.util.UUID
import org.bukkit.GameMode
import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FootballKickBatchProcessorTest {
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()

    private fun shot(player: UUID, action: FootballKickAction = FootballKickAction.POWER_SHOT): FootballAcceptedShot {
        val request = FootballShotRequest(
            player, "p", "w", TestFields.spawn, 0f, GameMode.SURVIVAL, 0L, action, 0,
            FootballBounds(20.2, 64.0, 20.2, 20.8, 65.8, 20.8), FootballKickFeedbackGeneration(player, 1L),
        )
        return FootballAcceptedShot(request, FootballShotLifecycleStamp.of(1L, FootballFieldId("main"), 1L, UUID.randomUUID()))
    }

    @Test
    fun `each shot gets its cooldown outcome and only applied shots move the ball`() {
        // A zero pass impulse leaves the ball as it was, so the first shot changes nothing and
        // uses no cooldown.
        val noPass = FootballKickProfile(FootballShotImpulse(0.0, 0.0), FootballShotImpulse(0.0, 0.0))
        val settings = FootballBallSettings(
            shoot = FootballShootSettings(pass = noPass, globalCooldownTicks = 5L, directionDispersion = FootballShotDirectionDispersionSettings()),
        )
        val unchanged = shot(a, FootballKickAction.PASS)
        val first = shot(a)
        val global = shot(b)
        val player = shot(a)
        val stale = shot(b)
        val result = FootballKickBatchProcessor.apply(
            Vector(), listOf(unchanged, first, global, player, stale), 1_000L, settings, FootballKickCooldownState(),
        ) { it !== stale }
        assertEquals(
            listOf(
                FootballKickAttemptOutcome.NoVelocityChange(unchanged),
                FootballKickAttemptOutcome.Applied(first),
                FootballKickAttemptOutcome.GlobalCooldown(global, 1_250L),
                FootballKickAttemptOutcome.PlayerCooldown(player, 2_000L),
                FootballKickAttemptOutcome.LifecycleRejected(stale),
            ),
            result.outcomes,
        )
        assertSame(first, result.lastSuccessful)
        // The velocity comes only from the first power shot.
        assertEquals(listOf(0.0, 0.55, 0.98), listOf(result.velocity.x, result.velocity.y, result.velocity.z))
    }
}
