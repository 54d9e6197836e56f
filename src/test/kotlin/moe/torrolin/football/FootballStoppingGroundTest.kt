/*
 * Checks where FootballStoppingGround.stopState sets a resting ball down. Among the boxes under
 * its footprint it takes the highest top that is barely above the ball's bottom or within 1.0
 * below it. It puts the centre one radius above that top, keeps x and z, zeroes the velocity, and
 * returns null if no box qualifies.
 */
package moe.torrolin.football

import org.bukkit.util.BoundingBox
import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballStoppingGroundTest {
    // Ball of radius 0.5 at 10.5/66.0/10.5: bottom 65.5, footprint 10.0..11.0 on x and z.
    private fun stop(vararg boxes: BoundingBox) = FootballStoppingGround.stopState(
        FootballMotionState(FootballLocation("w", 10.5, 66.0, 10.5), Vector(0.3, -0.2, 0.1)),
        0.5, 1.0, boxes.toList(),
    )

    /**
     * A one-block box spanning z 10..11, with x from minX and its top at top.
     */
    private fun box(minX: Double, top: Double) = BoundingBox(minX, top - 1.0, 10.0, minX + 1.0, top, 11.0)

    @Test
    fun `the ball rests on the highest top under its footprint from just above its bottom to the drop below`() {
        // The 66.0 top is too far above the bottom at 65.5, and the box at x 11 only touches the
        // footprint's edge. Of the rest 65.0 is highest, so the centre lands at 65.0 + 0.5 = 65.5.
        val rest = stop(box(10.0, 64.6), box(10.0, 65.0), box(10.0, 66.0), box(11.0, 65.4), box(9.8, 64.8))!!
        assertEquals(65.5, rest.position.y, 1e-9)
        assertEquals(listOf("w", 10.5, 10.5), listOf(rest.position.world, rest.position.x, rest.position.z))
        assertEquals(0.0, rest.velocity.length())
        assertTrue(rest.grounded && rest.sleeping)
        // A top 0.01 above the bottom still counts and lifts the ball; one 0.03 above it does not.
        assertEquals(66.01, stop(box(10.0, 65.51))!!.position.y, 1e-9)
        // 64.5 lies exactly 1.0 below the bottom and counts; 64.4 is too deep.
        assertEquals(65.0, stop(box(10.0, 64.5))!!.position.y, 1e-9)
        assertNull(stop(box(10.0, 64.4)))
        assertNull(stop(box(10.0, 65.53)))
        assertNull(stop(box(11.0, 65.0)))
        assertNull(stop())
    }
}
