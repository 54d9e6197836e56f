/*
 * Validates raw shot-dispersion configuration values and builds
 * FootballShotDirectionDispersionSettings from them, or the no-argument settings when any check
 * fails. The checks run in a fixed order and the first failure returns at once, so one bad value
 * discards every other value, including the enabled flag.
 */
package moe.torrolin.football

internal object FootballShotDirectionDispersionConfigRules {
    /**
     * All bounds are inclusive because they are used in Kotlin closed ranges (a..b).
     */
    private const val MINIMUM_SPEED = 0.0
    private const val MAXIMUM_SPEED = 2.5
    private const val MINIMUM_ANGLE = 0.0
    private const val MAXIMUM_ANGLE = 60.0
    private const val MAXIMUM_BASE_ANGLE = 10.0
    private const val MINIMUM_EXPONENT = 0.5
    private const val MAXIMUM_EXPONENT = 4.0

    /**
     * Speeds must lie in 0..2.5, angles in 0..60, the curve exponent in 0.5..4.0 and the
     * power-shot base angles in 0..10.
     */
    fun resolve(
        enabled: Boolean,
        startHorizontalSpeed: Double,
        fullHorizontalSpeed: Double,
        minimumAngleDegrees: Double,
        maximumAngleDegrees: Double,
        curveExponent: Double,
        powerShotBaseMinimumAngleDegrees: Double,
        powerShotBaseMaximumAngleDegrees: Double,
    ): FootballShotDirectionDispersionSettings {
        // Listed together so that a single pass rejects NaN and infinite values before any range
        // check runs.
        val values = listOf(
            startHorizontalSpeed, fullHorizontalSpeed,
            minimumAngleDegrees, maximumAngleDegrees,
            curveExponent, powerShotBaseMinimumAngleDegrees, powerShotBaseMaximumAngleDegrees,
        )
        // Any invalid value falls back to the default (disabled) settings.
        if (values.any { !it.isFinite() }) return FootballShotDirectionDispersionSettings()
        if (startHorizontalSpeed !in MINIMUM_SPEED..MAXIMUM_SPEED) return FootballShotDirectionDispersionSettings()
        if (fullHorizontalSpeed !in MINIMUM_SPEED..MAXIMUM_SPEED) return FootballShotDirectionDispersionSettings()
        // Full speed must be strictly above start speed. A pair such as 1.0 and 1.0 is rejected,
        // while 0.4 and 1.2 passes.
        if (fullHorizontalSpeed <= startHorizontalSpeed) return FootballShotDirectionDispersionSettings()
        if (minimumAngleDegrees !in MINIMUM_ANGLE..MAXIMUM_ANGLE) return FootballShotDirectionDispersionSettings()
        if (maximumAngleDegrees !in MINIMUM_ANGLE..MAXIMUM_ANGLE) return FootballShotDirectionDispersionSettings()
        // Equal angles are allowed here, so 5.0 and 5.0 passes. Only a reversed pair fails.
        if (maximumAngleDegrees < minimumAngleDegrees) return FootballShotDirectionDispersionSettings()
        if (curveExponent !in MINIMUM_EXPONENT..MAXIMUM_EXPONENT) return FootballShotDirectionDispersionSettings()
        // Base angles use the narrower 0..10 cap. A value of 12.0 would be valid as a general
        // angle but fails here.
        if (powerShotBaseMinimumAngleDegrees !in MINIMUM_ANGLE..MAXIMUM_BASE_ANGLE) return FootballShotDirectionDispersionSettings()
        if (powerShotBaseMaximumAngleDegrees !in MINIMUM_ANGLE..MAXIMUM_BASE_ANGLE) return FootballShotDirectionDispersionSettings()
        if (powerShotBaseMaximumAngleDegrees < powerShotBaseMinimumAngleDegrees) return FootballShotDirectionDispersionSettings()

        // Reached only when every check passes. The values are stored as given, with no clamping.
        return FootballShotDirectionDispersionSettings(
            enabled = enabled,
            startHorizontalSpeed = startHorizontalSpeed,
            fullHorizontalSpeed = fullHorizontalSpeed,
            minimumAngleDegrees = minimumAngleDegrees,
            maximumAngleDegrees = maximumAngleDegrees,
            curveExponent = curveExponent,
            powerShotBaseMinimumAngleDegrees = powerShotBaseMinimumAngleDegrees,
            powerShotBaseMaximumAngleDegrees = powerShotBaseMaximumAngleDegrees,
        )
    }
}
