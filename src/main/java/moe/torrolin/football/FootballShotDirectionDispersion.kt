package moe.torrolin.football

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import org.bukkit.util.Vector

/** Two uniform samples in 0..1 that decide one dispersed shot. */
data class FootballShotDirectionDispersionSamples(
    val verticalUnit: Double,
    val horizontalUnit: Double,
)

/**
 * Kicking a moving ball turns the shot's horizontal direction by a random angle. The angle grows
 * with the ball's horizontal speed before the shot, and a power shot always gets its base angles
 * on top.
 */
object FootballShotDirectionDispersion {
    /**
     * The band of turn angles in degrees, or null when the shot is not dispersed. Between the start
     * and full horizontal speed the configured angles are scaled by progress^curveExponent, so
     * speed 1.4 with start 1.0, full 1.8 and exponent 2 gives a quarter of 10..28, 2.5..7.0. A
     * power shot adds its base angles, so it is dispersed even at rest.
     */
    fun range(
        velocityBeforeShot: Vector,
        action: FootballKickAction,
        settings: FootballShotDirectionDispersionSettings,
    ): ClosedFloatingPointRange<Double>? {
        if (!settings.enabled) return null
        val speed = hypot(velocityBeforeShot.x, velocityBeforeShot.z)
        if (!speed.isFinite()) return null
        val span = settings.fullHorizontalSpeed - settings.startHorizontalSpeed
        val progress = if (span > 0.0) {
            ((speed - settings.startHorizontalSpeed) / span).coerceIn(0.0, 1.0)
        } else if (speed >= settings.fullHorizontalSpeed) 1.0 else 0.0
        val scale = progress.pow(settings.curveExponent)
        var minimum = settings.minimumAngleDegrees * scale
        var maximum = settings.maximumAngleDegrees * scale
        if (action == FootballKickAction.POWER_SHOT) {
            minimum += settings.powerShotBaseMinimumAngleDegrees
            maximum += settings.powerShotBaseMaximumAngleDegrees
        }
        return if (maximum > 0.0) minimum..maximum else null
    }

    /**
     * Returns a turned copy of impulse, or an unchanged copy when range gives null. horizontalUnit
     * picks the angle within the band and verticalUnit the way the vertical turn axis points
     * (below 0.5 up, a counter-clockwise turn seen from above). The vertical part and the horizontal
     * length stay.
     */
    fun apply(
        impulse: Vector,
        velocityBeforeShot: Vector,
        action: FootballKickAction,
        settings: FootballShotDirectionDispersionSettings,
        samples: FootballShotDirectionDispersionSamples,
    ): Vector {
        val range = range(velocityBeforeShot, action, settings) ?: return impulse.clone()
        val degrees = range.start + (range.endInclusive - range.start) * samples.horizontalUnit.coerceIn(0.0, 1.0)
        val radians = Math.toRadians(if (samples.verticalUnit < 0.5) -degrees else degrees)
        val cos = cos(radians)
        val sin = sin(radians)
        return Vector(
            impulse.x * cos - impulse.z * sin,
            impulse.y,
            impulse.x * sin + impulse.z * cos,
        )
    }
}
