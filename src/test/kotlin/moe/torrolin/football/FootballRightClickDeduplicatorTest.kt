/*
 * Checks FootballRightClickDeduplicator. It gives a right-click one token per event path, and
 * among tokens for the same player, entity and tick it accepts only one, so a click seen by both
 * interact events acts once. A token also stops working once it ages out, or after removePlayer or
 * clear.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballRightClickDeduplicatorTest {
    private val player = UUID.randomUUID()
    private val ball = UUID.randomUUID()
    private val clicks = FootballRightClickDeduplicator()
    private val pass = FootballRightClickAction.PASS

    private fun begin(tick: Int, path: FootballRightClickEventPath = FootballRightClickEventPath.INTERACT_AT, who: UUID = player) =
        clicks.begin(eventPlayer = who, entityId = ball, tickLived = tick, path = path)

    @Test
    fun `one click acts once across the interact-at and interact-entity paths`() {
        val at = begin(10)!!
        val entity = begin(10, FootballRightClickEventPath.INTERACT_ENTITY)!!
        // A repeat on the same path and tick gets no token.
        assertNull(begin(10))
        assertTrue(clicks.accept(entity, FootballRightClickAction.HOLD))
        // The interact-entity token already won this click.
        assertFalse(clicks.accept(at, pass))
        assertTrue(clicks.accept(begin(11)!!, pass))
        assertTrue(clicks.accept(begin(10, who = UUID.randomUUID())!!, pass))
    }

    @Test
    fun `a click dropped by age, removePlayer or clear can no longer act`() {
        val old = begin(10)!!
        // Tick 14 is four ticks after 10, which drops the old click; tick 23 is only three after
        // 20, so the recent click survives.
        begin(14)
        assertFalse(clicks.accept(old, pass))
        val recent = begin(20)!!
        begin(23)
        assertTrue(clicks.accept(recent, pass))
        val removed = begin(30)!!
        clicks.removePlayer(player)
        assertFalse(clicks.accept(removed, pass))
        // removePlayer forgot the click, so the same tick can begin again.
        assertNotNull(begin(30))
        val cleared = begin(40)!!
        clicks.clear()
        assertFalse(clicks.accept(cleared, pass))
    }
}
