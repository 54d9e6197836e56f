package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballCuboidTest {
    private val box = FootballCuboid("w", 0, 0, 0, 9, 9, 9)

    @Test
    fun `contains a location up to just below max plus one`() {
        assertTrue(box.contains(FootballLocation("w", 0.0, 0.0, 0.0)))
        assertTrue(box.contains(FootballLocation("w", 9.999, 9.999, 9.999)))
        assertFalse(box.contains(FootballLocation("w", 10.0, 5.0, 5.0)))
        assertFalse(box.contains(FootballLocation("w", 5.0, -0.001, 5.0)))
        assertFalse(box.contains(FootballLocation("w", 5.0, 5.0, 10.0)))
        assertFalse(box.contains(FootballLocation("other", 5.0, 5.0, 5.0)))
    }

    @Test
    fun `contains a cuboid with inclusive bounds`() {
        assertTrue(box.contains(box))
        assertTrue(box.contains(FootballCuboid("w", 9, 0, 0, 9, 0, 0)))
        assertFalse(box.contains(FootballCuboid("w", 0, 0, 0, 10, 9, 9)))
        assertFalse(box.contains(FootballCuboid("w", 0, -1, 0, 9, 9, 9)))
        assertFalse(box.contains(FootballCuboid("other", 0, 0, 0, 9, 9, 9)))
    }

    @Test
    fun `overlaps only when a whole block is shared`() {
        val sharingEdgeBlock = FootballCuboid("w", 9, 9, 9, 12, 12, 12)
        val touchingFace = FootballCuboid("w", 10, 0, 0, 12, 9, 9)
        assertTrue(box.overlapsVolume(sharingEdgeBlock))
        assertTrue(sharingEdgeBlock.overlapsVolume(box))
        assertFalse(box.overlapsVolume(touchingFace))
        assertFalse(touchingFace.overlapsVolume(box))
        assertFalse(box.overlapsVolume(FootballCuboid("other", 0, 0, 0, 9, 9, 9)))
    }
}
