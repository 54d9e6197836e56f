/*
 * Checks FootballFieldValidator.validate, which returns a validity flag and a list of error codes
 * for a field, optionally checked against other stored fields.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballFieldValidatorTest {
    private val field = TestFields.field()

    @Test
    fun `a valid field passes and others with its own id are skipped`() {
        // The field itself in the others list is skipped by id, so it does not overlap itself.
        val result = FootballFieldValidator.validate(field, listOf(field))
        assertTrue(result.valid)
        assertEquals(emptyList<String>(), result.errors)
    }

    @Test
    fun `every failed check is reported in order`() {
        val broken = field.copy(
            playArea = FootballCuboid("w", 5, 64, 5, 45, 66, 35),
            redGoal = FootballCuboid("w", 30, 64, 15, 37, 64, 25),
            ballSpawn = FootballLocation("w", 36.5, 64.0, 20.5),
        )
        // The play area reaches x 45, outside the total area, and fails the height check. The red
        // goal is one block high and now covers both the spawn at 36.5 and part of the blue goal
        // at x 36 to 39.
        assertEquals(
            listOf("total-must-contain-play", "play-height", "goal-height", "spawn-inside-goal", "goals-overlap"),
            FootballFieldValidator.validate(broken).errors,
        )
        // A spawn in another world with a NaN x fails four checks, and each is named once.
        val elsewhere = field.copy(ballSpawn = FootballLocation("other", Double.NaN, 64.0, 20.5))
        assertEquals(
            listOf("different-world", "total-must-contain-spawn", "spawn-not-finite", "spawn-outside-play"),
            FootballFieldValidator.validate(elsewhere).errors,
        )
    }

    @Test
    fun `a stored skin must already be normalised`() {
        val skin = FootballFieldSkinOverride(UUID(0, 1), "Alice", "http://textures.minecraft.net/texture/abc")
        // An http texture address is refused, so a stored skin must already use https.
        assertEquals(listOf("invalid-ball-skin"), FootballFieldValidator.validate(field.copy(ballSkin = skin)).errors)
        val normalised = skin.copy(textureUrl = "https://textures.minecraft.net/texture/abc")
        assertTrue(FootballFieldValidator.validate(field.copy(ballSkin = normalised)).valid)
    }

    @Test
    fun `only the first overlapping other field is named`() {
        // Starting at x 41, this total area only touches the field's total area and does not count
        // as an overlap.
        val touching = TestFields.field("east").copy(totalArea = FootballCuboid("w", 41, 60, 0, 60, 80, 40))
        val overlapping = TestFields.field("west").copy(totalArea = FootballCuboid("w", -10, 60, 0, 0, 80, 40))
        val second = TestFields.field("north")
        // Of west and north, only west is reported, since it is the first overlap in list order.
        assertEquals(
            listOf("total-overlap:west"),
            FootballFieldValidator.validate(field, listOf(touching, overlapping, second)).errors,
        )
    }
}
