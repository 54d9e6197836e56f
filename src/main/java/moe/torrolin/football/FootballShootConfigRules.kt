/*
 * Clamps a finite multiplier into 0 to 1; NaN or infinite values fall back to the default.
 */
package moe.torrolin.football

internal object FootballShootConfigRules {
    fun unitMultiplier(value: Double, default: Double): Double =
        if (value.isFinite()) value.coerceIn(0.0, 1.0) else default
}
