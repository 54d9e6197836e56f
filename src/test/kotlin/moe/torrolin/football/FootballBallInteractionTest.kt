/*
 * Checks FootballBallInteraction.eligible, which decides whether a player at a location and in a
 * game mode may play the ball under a field or open-world scope. The three locations lie inside
 * the test field's play area, inside only its total area, and outside both.
 */
package moe.torrolin.football

import org.bukkit.GameMode
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballBallInteractionTest {
    private val inPlay = FootballLocation("w", 20.5, 64.0, 20.5)
    private val inTotalOnly = FootballLocation("w", 2.0, 64.0, 20.0)
    private val outside = FootballLocation("w", 50.0, 64.0, 20.0)

    private fun eligible(
        location: FootballLocation,
        field: FootballField = TestFields.field(),
        gameMode: GameMode = GameMode.SURVIVAL,
        allowTotalArea: Boolean = false,
        scope: FootballInteractionScope = FootballInteractionScope.FIELD,
    ) = FootballBallInteraction.eligible(field, location, gameMode, allowTotalArea, scope)

    @Test
    fun `a field ball is played from the play area of an enabled field, or its total area when allowed`() {
        // Adventure mode counts as eligible, just like survival.
        assertTrue(eligible(inPlay, gameMode = GameMode.ADVENTURE))
        assertFalse(eligible(inTotalOnly))
        // allowTotalArea widens the accepted region from the play area to the total area, but no
        // further.
        assertTrue(eligible(inTotalOnly, allowTotalArea = true))
        assertFalse(eligible(outside, allowTotalArea = true))
        assertFalse(eligible(inPlay.copy(world = "other")))
        assertFalse(eligible(inPlay, field = TestFields.field().copy(enabled = false)))
        assertFalse(eligible(inPlay, gameMode = GameMode.SPECTATOR))
    }

    @Test
    fun `an open-world ball is played anywhere except by a spectator`() {
        val disabled = TestFields.field().copy(enabled = false)
        // Under the open-world scope, a disabled field and a different world do not matter, and
        // only spectator mode is refused.
        assertTrue(eligible(outside.copy(world = "other"), disabled, scope = FootballInteractionScope.OPEN_WORLD))
        assertFalse(eligible(inPlay, gameMode = GameMode.SPECTATOR, scope = FootballInteractionScope.OPEN_WORLD))
    }
}
