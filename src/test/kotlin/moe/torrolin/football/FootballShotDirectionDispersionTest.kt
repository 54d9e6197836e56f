/*
 * Checks FootballShotDirectionDispersion. range gives a band of turn angles in degrees that widens
 * with the impulse's horizontal speed; a power shot adds its own base on top, and disabled
 * settings give no band. apply turns the horizontal part of a kick by an angle picked from that
 * band by two samples.
 */
package moe.torrolin.football

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FootballShotDirectionDispersionTest {
    private val on = FootballShotDirectionDispersionSettings(enabled = true)
    private val off = FootballShotDirectionDispersionSettings()

    /**
     * Rounds the band's ends to six decimals so that exact values can be compared.
     */
    private fun band(x: Double, action: FootballKickAction, settings: FootballShotDirectionDispersionSettings = on) =
        FootballShotDirectionDispersion.range(Vector(x, 0.0, 0.0), action, settings)
            ?.let { listOf(it.start, it.endInclusive).map { angle -> Math.round(angle * 1e6) / 1e6 } }

    @Test
    fun `the band grows with horizontal speed along the curve, a power shot adds its base, and off disperses nothing`() {
        // This impulse rises 3.0 against a horizontal speed of about 0.92 and gets no band.
        assertNull(FootballShotDirectionDispersion.range(Vector(0.6, 3.0, 0.7), FootballKickAction.PASS, on))
        assertEquals(listOf(2.5, 7.0), band(1.4, FootballKickAction.PASS))
        // Only horizontal length counts, so -1.4 behaves like 1.4. The pass band 2.5..7.0 plus the
        // power shot base 0.3..1.0 (the band at speed 0) gives 2.8..8.0.
        assertEquals(listOf(2.8, 8.0), band(-1.4, FootballKickAction.POWER_SHOT))
        assertEquals(listOf(10.0, 28.0), band(2.5, FootballKickAction.PASS))
        assertEquals(listOf(0.3, 1.0), band(0.0, FootballKickAction.POWER_SHOT))
        assertNull(band(2.5, FootballKickAction.POWER_SHOT, off))
        // With dispersion off, apply returns the impulse unchanged.
        val unturned = FootballShotDirectionDispersion.apply(
            Vector(0.0, 0.55, 0.98), Vector(2.5, 0.0, 0.0), FootballKickAction.POWER_SHOT, off,
            FootballShotDirectionDispersionSamples(0.0, 1.0),
        )
        assertEquals(listOf(0.0, 0.55, 0.98), listOf(unturned.x, unturned.y, unturned.z))
    }

    @Test
    fun `the turn spans the band, mirrors by the vertical sample and keeps height and length`() {
        val impulse = Vector(0.0, 0.55, 0.98)
        fun turn(vertical: Double, horizontal: Double): Double {
            val shot = FootballShotDirectionDispersion.apply(
                impulse, Vector(2.5, 0.0, 0.0), FootballKickAction.PASS, on,
                FootballShotDirectionDispersionSamples(vertical, horizontal),
            )
            assertEquals(0.55, shot.y)
            assertEquals(0.98, hypot(shot.x, shot.z), 1e-9)
            // Signed horizontal angle in degrees from the original direction to the turned one,
            // taken from the cross and dot products of their x/z parts.
            return Math.toDegrees(atan2(impulse.x * shot.z - impulse.z * shot.x, impulse.x * shot.x + impulse.z * shot.z))
        }
        // At speed 2.5 the pass band is 10..28. A horizontal sample of 0 picks 10, 1 picks 28 and
        // 0.5 picks the midpoint 19, while vertical samples 0 and 0.9 turn by the same amount in
        // opposite directions.
        assertEquals(10.0, abs(turn(0.0, 0.0)), 1e-9)
        assertEquals(28.0, abs(turn(0.0, 1.0)), 1e-9)
        assertEquals(-turn(0.0, 0.5), turn(0.9, 0.5), 1e-9)
        assertEquals(19.0, abs(turn(0.9, 0.5)), 1e-9)
    }
}
