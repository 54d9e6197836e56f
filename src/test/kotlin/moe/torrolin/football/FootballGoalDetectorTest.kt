/*
 * Checks FootballGoalDetector. firstEntry scans motion segments in order for the first one that
 * reaches a goal, and detect does the same for a single move between two locations. A ball
 * entering the red goal scores for BLUE, and one entering the blue goal scores for RED.
 */
package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FootballGoalDetectorTest {
    // Red goal x 1..4 (far face 5.0), blue goal x 36..39, both z 15..25 and y 64..65.
    private val field = TestFields.field()

    /**
     * Every point sits at mid height and mid depth of both goals, so only x decides.
     */
    private fun at(x: Double) = FootballLocation("w", x, 64.5, 20.5)

    private fun segment(from: Double, to: Double, startTime: Double, endTime: Double) =
        FootballMotionSegment(at(from), at(to), startTime, endTime)

    @Test
    fun `the first segment to touch a goal gives the entry, timed on the segment timeline`() {
        val entry = FootballGoalDetector.firstEntry(
            field,
            listOf(segment(20.0, 10.0, 0.0, 2.0), segment(10.0, 0.0, 2.0, 4.0), segment(0.0, 0.0, 4.0, 5.0)),
        )!!
        assertEquals(FootballScoringSide.BLUE, entry.scoringSide)
        assertEquals(1, entry.segmentIndex)
        // The entry at x 5.0 is halfway along the move from 10 to 0, so the time is 2 + 0.5 times
        // 2 = 3.0.
        assertEquals(3.0, entry.time, 1e-9)
        assertEquals(5.0, entry.position.x, 1e-9)
        val inside = FootballGoalDetector.firstEntry(field, listOf(segment(37.0, 30.0, 6.0, 7.0)))!!
        // A segment that starts inside the blue goal enters it at its start time.
        assertEquals(FootballScoringSide.RED to 6.0, inside.scoringSide to inside.time)
        assertNull(FootballGoalDetector.firstEntry(field, listOf(segment(10.0, 30.0, 0.0, 1.0))))
    }

    @Test
    fun `a segment through both goals scores at the earlier one and a tie enters the red goal`() {
        assertEquals(FootballScoringSide.BLUE, FootballGoalDetector.detect(field, at(0.0), at(45.0)))
        assertEquals(FootballScoringSide.RED, FootballGoalDetector.detect(field, at(45.0), at(0.0)))
        // When both goals use the same cuboid, the tie goes to the red goal, which scores for
        // BLUE.
        assertEquals(FootballScoringSide.BLUE, FootballGoalDetector.detect(field.copy(blueGoal = field.redGoal), at(10.0), at(0.0)))
    }
}
