/*
 * Checks FootballDashConfigRules.normalize. It clamps each dash setting into its range, but when
 * the release settings cannot form a usable curve it falls back to the default release settings.
 */
package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballDashConfigRulesTest {
    private val defaults = FootballDashSettings()
    private fun normalize(settings: FootballDashSettings) = FootballDashConfigRules.normalize(settings)

    @Test
    fun `values out of range are clamped and kept`() {
        assertEquals(defaults, normalize(defaults))
        val custom = FootballDashSettings(
            minimumReleaseTicks = -5, fullChargeTicks = 5000, curveExponent = 20.0,
            minimumHorizontalImpulse = -1.0, maximumHorizontalImpulse = 3.0, maxHorizontalSpeed = Double.NaN,
        )
        // Clamped here: -5 to 0, 5000 to 1200, 20 to 8, -1 to 0, 3 to 2, and a NaN speed cap to
        // 1.10.
        assertEquals(
            custom.copy(minimumReleaseTicks = 0, fullChargeTicks = 1200, curveExponent = 8.0,
                minimumHorizontalImpulse = 0.0, maximumHorizontalImpulse = 2.0, maxHorizontalSpeed = 1.10),
            normalize(custom),
        )
    }

    @Test
    fun `a broken release setting resets all release settings but not the speed cap`() {
        val custom = FootballDashSettings(minimumReleaseTicks = 20, fullChargeTicks = 80, curveExponent = 3.0,
            minimumHorizontalImpulse = 0.3, maximumHorizontalImpulse = 0.9, maxHorizontalSpeed = 5.0)
        // The custom speed cap of 5.0 is still clamped to 2.0 on its own and is not reset.
        val reset = defaults.copy(maxHorizontalSpeed = 2.0)
        // Each case breaks the release curve: a NaN or zero exponent, an infinite impulse, a
        // minimum impulse above the maximum, equal release and full-charge ticks, or both tick
        // values far out of range.
        listOf(
            custom.copy(curveExponent = Double.NaN),
            custom.copy(curveExponent = 0.0),
            custom.copy(maximumHorizontalImpulse = Double.POSITIVE_INFINITY),
            custom.copy(minimumHorizontalImpulse = 1.0),
            custom.copy(minimumReleaseTicks = 80),
            custom.copy(minimumReleaseTicks = 5000, fullChargeTicks = 9000),
        ).forEach { assertEquals(reset, normalize(it), it.toString()) }
    }
}
