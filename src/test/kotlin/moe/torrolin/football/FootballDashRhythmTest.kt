/*
 * Checks FootballDashRhythm, which times each press from the one before it and turns that gap into
 * an impulse along the configured curve.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballDashRhythmTest {
    private val player = UUID(0, 1)
    private val settings = FootballDashSettings() // 10 to 50 ticks (500 to 2500 ms), exponent 2, impulse 0.24 to 0.80

    @Test
    fun `each press is timed from the previous one along the curve`() {
        val rhythm = FootballDashRhythm()
        fun press(now: Long) = rhythm.press(player, now, settings)
        assertEquals(FootballDashRelease(FootballDashReleaseResult.ARMED), press(0))
        // 499 ms is one short of the 500 ms minimum.
        assertEquals(FootballDashRelease(FootballDashReleaseResult.TOO_EARLY, 499), press(499))
        // Measured from the 499 press, this press is earlier still, so the elapsed time shows as
        // 0; every press, even a refused one, becomes the new reference.
        assertEquals(FootballDashRelease(FootballDashReleaseResult.TOO_EARLY, 0), press(400))
        // 500 ms after the 400 press is exactly the minimum.
        assertEquals(0.24, press(900).impulse, 1e-9)
        // Half of the span after the minimum, squared: 0.24 + 0.56 * 0.25.
        assertEquals(0.38, press(2400).impulse, 1e-9)
        // 9000 ms after the 2400 press is well past 2500 ms, so it gives the full impulse.
        val full = press(11400)
        assertEquals(FootballDashReleaseResult.RELEASE to 9000L, full.result to full.elapsedMillis)
        assertEquals(0.80, full.impulse, 1e-9)
    }

    @Test
    fun `entering keeps a charge already under way`() {
        val rhythm = FootballDashRhythm()
        rhythm.enter(player, 0)
        // The second enter does not restart the timer, so the press comes 2500 ms after the first
        // enter.
        rhythm.enter(player, 2000)
        assertEquals(0.80, rhythm.press(player, 2500, settings).impulse, 1e-9)
    }
}
