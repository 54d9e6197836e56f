/*
 * Checks when a FootballReadyCollectionRound counts as complete. The player ids among its samples
 * must be exactly the expected set: repeats are allowed, but nothing may be missing or extra.
 */
package moe.torrolin.football

import java.util.UUID
import org.bukkit.GameMode
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballReadyCollectionRoundTest {
    @Test
    fun `a round is complete only when its samples come from exactly the expected players`() {
        val a = UUID.randomUUID()
        val b = UUID.randomUUID()
        fun round(vararg ids: UUID) = FootballReadyCollectionRound(
            FootballFieldId("main"), 0, 1L, 1L, setOf(a, b),
            ids.map { FootballReadyPlayerSample(it, "p", "w", TestFields.spawn, GameMode.SURVIVAL, false, false, false, false) },
        )
        assertTrue(round(a, b).complete)
        // A repeated sample from an expected player does not spoil completeness.
        assertTrue(round(b, a, a).complete)
        assertFalse(round(a).complete)
        // One sample from an unexpected player makes the round incomplete, although both expected
        // players are present.
        assertFalse(round(a, b, UUID.randomUUID()).complete)
    }
}
