/*
 * Checks FootballKickFeedbackLimiter, which gives each player a generation token, grants timed
 * claims under it and accepts only the newest claim of a current generation.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballKickFeedbackLimiterTest {
    private val limiter = FootballKickFeedbackLimiter()
    private val player = UUID.randomUUID()

    @Test
    fun `claims are spaced per player and a newer claim supersedes the older one`() {
        val generation = limiter.generation(player)
        // Asking again returns the same generation until that generation is ended.
        assertEquals(generation, limiter.generation(player))
        val first = limiter.claim(player, 1_000L, generation)!!
        assertTrue(limiter.accepts(first))
        // 499 ms after the first claim is too soon, and 500 ms is enough.
        assertNull(limiter.claim(player, 1_499L, generation))
        val other = UUID.randomUUID()
        assertNotNull(limiter.claim(other, 1_001L, limiter.generation(other)))
        // A claim under another player's generation is refused.
        assertNull(limiter.claim(other, 2_000L, generation))
        val second = limiter.claim(player, 1_500L, generation)!!
        // The newer claim replaces the first, which is no longer accepted.
        assertFalse(limiter.accepts(first))
        assertTrue(limiter.accepts(second))
    }

    @Test
    fun `removePlayer and clear end a generation for good`() {
        val old = limiter.generation(player)
        val claim = limiter.claim(player, 0L, old)!!
        limiter.removePlayer(player)
        assertFalse(limiter.isCurrent(old))
        assertFalse(limiter.accepts(claim))
        assertNull(limiter.claim(player, 10_000L, old))
        val renewed = limiter.generation(player)
        assertNotEquals(old, renewed)
        // The spacing from the old claim at 0 does not carry over to the new generation.
        assertNotNull(limiter.claim(player, 1L, renewed))
        limiter.clear()
        assertFalse(limiter.isCurrent(renewed))
        // clear ends every generation, and the next one differs from both earlier ones.
        assertFalse(limiter.generation(player) in listOf(old, renewed))
    }
}
