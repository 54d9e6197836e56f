package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FootballReadyRosterRulesTest {
    // The red goal is centred at x 3.0 and the blue goal at x 38.0, so the axis runs along +x from the spawn at x 20.5.
    private val field = TestFields.field()

    private fun side(x: Double, z: Double = 20.5, deadZone: Double = 0.25, world: String = "w", on: FootballField = field) =
        FootballReadyRosterRules.side(on, FootballLocation(world, x, 64.0, z), deadZone)

    @Test
    fun `the side is the half along the goal axis, undecided within the dead zone`() {
        assertEquals(FootballMatchSide.RED, side(20.2))
        assertEquals(FootballMatchSide.BLUE, side(20.8))
        assertEquals(FootballMatchSide.BLUE, side(30.0, z = 5.0))
        assertNull(side(20.25))
        assertNull(side(20.75))
        assertNull(side(20.5, z = 34.0))
        assertNull(side(20.5, deadZone = -1.0))
        assertEquals(FootballMatchSide.BLUE, side(20.51, deadZone = -1.0))
        assertNull(side(10.0, world = "other"))
        assertNull(side(10.0, on = field.copy(blueGoal = field.redGoal)))
    }
}
