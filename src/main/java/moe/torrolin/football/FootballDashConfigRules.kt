/*
 * Keeps dash settings inside fixed ranges and resets the release curve to defaults when the input
 * is inconsistent.
 */
package moe.torrolin.football

object FootballDashConfigRules {
    /**
     * NaN or infinite values take the default, and finite ones are clamped, so 5.0 within 0..2
     * becomes 2.0.
     */
    fun finite(value: Double, default: Double, minimum: Double, maximum: Double): Double {
        return if (!value.isFinite()) default else value.coerceIn(minimum, maximum)
    }

    fun normalize(settings: FootballDashSettings): FootballDashSettings {
        val bounded = settings.copy(
            minimumReleaseTicks = settings.minimumReleaseTicks.coerceIn(0L, 1200L),
            fullChargeTicks = settings.fullChargeTicks.coerceIn(1L, 1200L),
            curveExponent = finite(settings.curveExponent, 2.0, 0.1, 8.0),
            minimumHorizontalImpulse = finite(settings.minimumHorizontalImpulse, 0.24, 0.0, 2.0),
            maximumHorizontalImpulse = finite(settings.maximumHorizontalImpulse, 0.80, 0.0, 2.0),
            maxHorizontalSpeed = finite(settings.maxHorizontalSpeed, 1.10, 0.1, 2.0),
        )
        // The raw input is judged too, so a non-positive or non-finite exponent, or a minimum
        // impulse above the maximum, forces the reset even when clamping would hide it.
        val rawReleaseValid = settings.curveExponent.isFinite() && settings.curveExponent > 0.0 &&
            settings.minimumHorizontalImpulse.isFinite() &&
            settings.maximumHorizontalImpulse.isFinite() &&
            settings.minimumHorizontalImpulse <= settings.maximumHorizontalImpulse
        // Full charge must take strictly longer than the minimum release, so 1200 and 1200 fails.
        val boundedReleaseValid = bounded.fullChargeTicks > bounded.minimumReleaseTicks &&
            bounded.minimumHorizontalImpulse <= bounded.maximumHorizontalImpulse
        return if (!rawReleaseValid || !boundedReleaseValid) {
            // The reset restores release timing, exponent and both impulses together, while
            // maxHorizontalSpeed keeps its clamped value.
            bounded.copy(minimumReleaseTicks = 10L, fullChargeTicks = 50L, curveExponent = 2.0, minimumHorizontalImpulse = 0.24, maximumHorizontalImpulse = 0.80)
        } else {
            bounded
        }
    }
}
