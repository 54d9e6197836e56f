package moe.torrolin.football

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import org.bukkit.util.Vector

/**
 * Vector is mutable, so a state must not share its velocity with another state.
 */
data class FootballMotionState(
    val position: FootballLocation,
    val velocity: Vector,
    val grounded: Boolean = false,
    val sleeping: Boolean = false,
)

/**
 * One straight piece of the ball's path, from startTime to endTime on the traced interval.
 * displacement is the rolling displacement, which a collision may shorten.
 */
data class FootballMotionSegment(
    val start: FootballLocation,
    val end: FootballLocation,
    val startTime: Double,
    val endTime: Double,
    val velocity: Vector = Vector(),
    val displacement: Vector = Vector(end.x - start.x, end.y - start.y, end.z - start.z),
) {
    /**
     * Interpolates linearly; a time outside the segment is clamped to its ends. Times 2..4 and
     * time 2.5 give the point a quarter of the way.
     */
    fun positionAt(time: Double): FootballLocation {
        val fraction = fraction(time)
        return start.copy(
            x = start.x + (end.x - start.x) * fraction,
            y = start.y + (end.y - start.y) * fraction,
            z = start.z + (end.z - start.z) * fraction,
        )
    }

    /** The part of the segment up to time, with the displacement scaled to match. */
    fun clippedAt(time: Double): FootballMotionSegment {
        val fraction = fraction(time)
        return copy(
            end = positionAt(time),
            endTime = startTime + (endTime - startTime) * fraction,
            velocity = velocity.clone(),
            displacement = displacement.clone().multiply(fraction),
        )
    }

    // A segment without length in time is treated as already finished.
    private fun fraction(time: Double): Double {
        val span = endTime - startTime
        if (!(span > 0.0)) return 1.0
        return ((time - startTime) / span).coerceIn(0.0, 1.0)
    }
}

/**
 * prepared is the state after forces and before collisions, the input for continuing a tick that a
 * touch interrupted; state is where the tick ends; segments is the swept path.
 */
data class FootballWorldStep(
    val prepared: FootballMotionState,
    val state: FootballMotionState,
    val segments: List<FootballMotionSegment>,
)

/** normal points from the box to the sphere centre. */
data class FootballCollision(
    val normal: Vector,
    val penetration: Double,
)

/** The ball's visual rotation as a unit quaternion. */
data class FootballBallPose(
    val x: Double,
    val y: Double,
    val z: Double,
    val w: Double,
) {
    /**
     * Rolls the ball over its horizontal displacement: the turn axis lies level and across the
     * movement, and the angle is distance / radius times speedMultiplier. No horizontal movement
     * leaves the pose unchanged.
     */
    fun rolled(displacement: Vector, radius: Double, speedMultiplier: Double): FootballBallPose {
        val distance = hypot(displacement.x, displacement.z)
        val angle = distance / radius * speedMultiplier
        if (!(distance > 1.0e-9) || !angle.isFinite() || angle == 0.0) return this
        // Up × movement gives the axis, so moving toward +x turns the top of the ball toward +x.
        val half = angle / 2.0
        val s = sin(half) / distance
        val rx = displacement.z * s
        val rz = -displacement.x * s
        val rw = cos(half)
        // The turn is applied after the current rotation: turn * this.
        val nx = rw * x + rx * w - rz * y
        val ny = rw * y - rx * z + rz * x
        val nz = rw * z + rx * y + rz * w
        val nw = rw * w - rx * x - rz * z
        val length = sqrt(nx * nx + ny * ny + nz * nz + nw * nw)
        return FootballBallPose(nx / length, ny / length, nz / length, nw / length)
    }

    companion object {
        val IDENTITY = FootballBallPose(0.0, 0.0, 0.0, 1.0)
    }
}

/** Inclusive chunk coordinates. */
data class FootballChunkRectangle(
    val minChunkX: Int,
    val minChunkZ: Int,
    val maxChunkX: Int,
    val maxChunkZ: Int,
)
