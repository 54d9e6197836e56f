/*
 * Checks that FootballBallHolding.rejectReason returns only the first failing hold check, in a
 * fixed order, and null once every check passes. The reason helper always uses the test field and
 * the ball at 20.5, 64.4, 20.5, with default settings and no holder or goal lock unless they are
 * given. Each assertion lifts one failing condition from a request that fails every check, so the
 * next check in line becomes the result.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.lang.reflect.Proxy
import java.util.UUID
import moe.torrolin.football.FootballHoldRejectReason as Reject
import org.bukkit.GameMode
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballBallHoldingTest {
    private val ball = FootballLocation("w", 20.5, 64.4, 20.5)
    private val near = FootballHoldRequest(
        UUID.randomUUID(), "p", "w", FootballLocation("w", 21.5, 64.0, 20.5), 0f, GameMode.SURVIVAL, Material.BRUSH,
    )
    /**
     * Every call on this proxy returns null; it is here only so a FootballBallHolder can be built.
     */
    private val task = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScheduledTask::class.java)) { _, _, _ -> null } as ScheduledTask
    private val holder = FootballBallHolder(1L, 1L, UUID.randomUUID(), "q", task)
    private val goal = FootballGoalLock(FootballScoringSide.RED, null, 1L)

    private fun reason(
        request: FootballHoldRequest,
        settings: FootballBallSettings = FootballBallSettings(),
        holder: FootballBallHolder? = null,
        goal: FootballGoalLock? = null,
    ) = FootballBallHolding.rejectReason(TestFields.field(), ball, request, settings, holder, goal)

    @Test
    fun `a hold is refused for the first failing check in order`() {
        val off = FootballBallSettings(holding = FootballHoldingSettings(enabled = false))
        val noSplit = FootballBallSettings(shoot = FootballShootSettings(splitControlsEnabled = false))
        // Moved to x 30, 9.5 blocks from the ball along x, while near stands one block away.
        val far = near.copy(location = near.location.copy(x = 30.0))
        val bad = far.copy(gameMode = GameMode.SPECTATOR, mainHandMaterial = Material.STONE)
        assertEquals(Reject.HOLDING_DISABLED, reason(bad, off, holder, goal))
        assertEquals(Reject.BALL_ALREADY_HELD, reason(bad, holder = holder, goal = goal))
        assertEquals(Reject.GOAL_LOCKED, reason(bad, goal = goal))
        assertEquals(Reject.REQUIRED_ITEM_MISMATCH, reason(bad))
        // With split controls off, the held item is no longer checked, so the spectator game mode
        // is the next failure.
        assertEquals(Reject.PLAYER_INELIGIBLE, reason(bad, noSplit))
        // A request from another world is refused as ineligible, not as out of range.
        assertEquals(Reject.PLAYER_INELIGIBLE, reason(far.copy(world = "other")))
        assertEquals(Reject.OUT_OF_RANGE, reason(far.copy(mainHandMaterial = Material.STONE), noSplit))
        assertEquals(null, reason(near))
    }
}
