/*
 * Drives FootballCreationSession through its stages: total area, play area, red goal, blue goal,
 * ball spawn and review. Each area stage takes two block corners through select and reports
 * problems as string codes from confirmationErrors. advance moves on only when that list is empty
 * and returns null otherwise. back steps back one stage and keeps what was confirmed, and
 * completeField builds the finished field at review. select, advance and back return new sessions,
 * so start and atPlay can each seed several independent picks.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FootballCreationSessionTest {
    private val start = FootballCreationSession(UUID(0, 1), FootballFieldId("main"))
    private val none = emptyList<String>()

    // Corners are given max first, so each stage also relies on from() ordering the axes.
    private fun FootballCreationSession.pick(area: FootballCuboid) =
        select(FootballBlockPoint(area.world, area.maxX, area.maxY, area.maxZ), true)
            .select(FootballBlockPoint(area.world, area.minX, area.minY, area.minZ), false)

    /**
     * Fails the test at once if advance returns null, so a chain of confirms reaches each next
     * stage only with valid areas.
     */
    private fun FootballCreationSession.confirm(area: FootballCuboid): FootballCreationSession =
        pick(area).also { assertEquals(none, it.confirmationErrors()) }.advance()!!

    @Test
    fun `confirmed stages end in an enabled field`() {
        val spawnStage = start.confirm(TestFields.total).confirm(TestFields.play).confirm(TestFields.red).confirm(TestFields.blue)
        // At the spawn stage a block corner selection is ignored, and first stays null.
        assertNull(spawnStage.select(FootballBlockPoint("w", 1, 1, 1), true).first)
        val review = spawnStage.selectSpawn(TestFields.spawn).advance()!!
        assertEquals(FootballCreationStage.REVIEW, review.stage)
        assertEquals(none, review.confirmationErrors())
        assertNull(review.advance())
        // Taking the TestFields areas and spawn through every stage rebuilds exactly the shared
        // test field.
        assertEquals(TestFields.field(), review.completeField())
    }

    @Test
    fun `area stages report their error codes`() {
        val corner = start.select(FootballBlockPoint("w", 0, 60, 0), true)
        val twoWorlds = corner.select(FootballBlockPoint("x", 9, 70, 9), false)
        assertEquals(listOf("stage-incomplete"), start.confirmationErrors())
        assertEquals(listOf("stage-incomplete"), corner.confirmationErrors())
        // Corners from two worlds cannot form a cuboid.
        assertEquals(listOf("invalid-cuboid"), twoWorlds.confirmationErrors())
        assertNull(corner.advance())
        assertNull(twoWorlds.advance())

        val atPlay = start.confirm(TestFields.total)
        // A play area in another world fails both checks, which are reported in this order.
        assertEquals(
            listOf("different-world", "total-must-contain-play"),
            atPlay.pick(TestFields.play.copy(world = "x")).confirmationErrors(),
        )
        assertEquals(listOf("play-height"), atPlay.pick(TestFields.play.copy(maxY = 66)).confirmationErrors())
        assertEquals(listOf("total-must-contain-play"), atPlay.pick(TestFields.play.copy(maxX = 41)).confirmationErrors())

        val atRed = atPlay.confirm(TestFields.play)
        assertEquals(listOf("goal-height"), atRed.pick(TestFields.red.copy(maxY = 64)).confirmationErrors())
        assertEquals(listOf("total-must-contain-goals"), atRed.pick(TestFields.red.copy(minX = -1)).confirmationErrors())

        val atBlue = atRed.confirm(TestFields.red)
        // The red goal spans x 1 to 4, so a blue goal starting at x 4 overlaps its last blocks,
        // while one starting at x 5 is clear.
        assertEquals(listOf("goals-overlap"), atBlue.pick(TestFields.blue.copy(minX = 4)).confirmationErrors())
        assertEquals(none, atBlue.pick(TestFields.blue.copy(minX = 5)).confirmationErrors())
    }

    @Test
    fun `the spawn stage checks the whole field`() {
        val atSpawn = start.confirm(TestFields.total).confirm(TestFields.play).confirm(TestFields.red).confirm(TestFields.blue)
        // The spawn stage stays incomplete until a spawn is selected.
        assertEquals(listOf("stage-incomplete"), atSpawn.confirmationErrors())
        assertNull(atSpawn.advance())
        assertEquals(
            listOf("spawn-outside-play", "spawn-inside-goal"),
            atSpawn.selectSpawn(FootballLocation("w", 2.5, 64.0, 20.5)).confirmationErrors(),
        )
    }

    @Test
    fun `back keeps confirmed areas and checks a redone stage again`() {
        assertEquals(FootballCreationStage.TOTAL_AREA, start.back().stage)
        // Going back from the red goal stage drops the pending corner and returns to the play area
        // stage with the stored play area intact.
        val back = start.confirm(TestFields.total).confirm(TestFields.play).select(FootballBlockPoint("w", 1, 64, 15), true).back()
        assertEquals(FootballCreationStage.PLAY_AREA, back.stage)
        assertNull(back.first)
        assertEquals(TestFields.total, back.totalArea)
        assertEquals(TestFields.play, back.playArea)
        assertEquals(none, back.confirmationErrors())
        assertEquals(TestFields.play, back.advance()!!.playArea)

        // A smaller total area no longer holds the stored play area.
        val smallerTotal = back.back().pick(FootballCuboid("w", 0, 60, 0, 20, 80, 40)).advance()!!
        assertEquals(listOf("total-must-contain-play"), smallerTotal.confirmationErrors())

        val review = back.advance()!!.confirm(TestFields.red).confirm(TestFields.blue).selectSpawn(TestFields.spawn).advance()!!
        // Going back from review keeps the chosen spawn, which still passes its checks.
        assertEquals(TestFields.spawn, review.back().ballSpawn)
        assertEquals(none, review.back().confirmationErrors())
    }
}
