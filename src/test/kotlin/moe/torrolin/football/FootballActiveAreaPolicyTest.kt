/*
 * Checks FootballActiveAreaPolicy.contains on a test field: locations count out to the margin
 * around the play area, but never past the total area, height is bounded by the total area alone,
 * and block points are judged by their centre.
 */
package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballActiveAreaPolicyTest {
    private val field = TestFields.field() // play area x and z 5..35, total area 0..40, y 60..80

    /**
     * Builds a location in world "w", with a default margin of 3.
     */
    private fun at(x: Double, y: Double, z: Double, margin: Int = 3) =
        FootballActiveAreaPolicy.contains(field, FootballLocation("w", x, y, z), FootballActiveAreaSettings(margin))

    /**
     * Every block point sits at y 64, with a default margin of 3.
     */
    private fun block(x: Int, z: Int, margin: Int = 3) =
        FootballActiveAreaPolicy.contains(field, FootballBlockPoint("w", x, 64, z), FootballActiveAreaSettings(margin))

    @Test
    fun `locations count up to the margin around the play area inside the total area`() {
        assertEquals(
            listOf(true, false, true, false, true, false, true, false),
            listOf(at(2.0, 64.0, 20.0), at(1.999, 64.0, 20.0), at(38.999, 64.0, 20.0), at(39.0, 64.0, 20.0),
                at(20.0, 64.0, 2.0), at(20.0, 64.0, 1.999), at(20.0, 64.0, 38.999), at(20.0, 64.0, 39.0)),
        )
        // Height is bounded by the total area only; a wide margin stops at the total area.
        assertEquals(listOf(true, false), listOf(at(20.0, 79.9, 20.0), at(20.0, 81.0, 20.0)))
        // A margin of 10 would reach x -5, but the total area stops it at 0, so -0.5 is outside.
        assertEquals(listOf(true, false), listOf(at(0.0, 64.0, 20.0, 10), at(-0.5, 64.0, 20.0, 10)))
    }

    @Test
    fun `blocks count by their centre`() {
        // Block 2 has its centre at 2.5, inside the margin, and block 1 at 1.5, outside; with no
        // margin, block 5 counts and block 4 does not.
        assertEquals(
            listOf(true, false, true, false, true, false),
            listOf(block(2, 20), block(1, 20), block(20, 38), block(20, 39), block(5, 20, 0), block(4, 20, 0)),
        )
    }
}
