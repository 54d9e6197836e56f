package moe.torrolin.football

import org.bukkit.util.BoundingBox
import org.bukkit.util.Vector

internal object FootballStoppingGround {
    /** A top this far above the ball's bottom still counts, as in FootballGroundContactRules. */
    private const val PENETRATION_TOLERANCE = 0.02

    /**
     * Puts the ball at rest on the highest box top under its square footprint that lies between
     * the ball's bottom and maxGroundDrop below it. Null when there is no such ground. The boxes
     * are in world coordinates.
     */
    fun stopState(
        state: FootballMotionState,
        radius: Double,
        maxGroundDrop: Double,
        boxes: List<BoundingBox>,
    ): FootballMotionState? {
        val position = state.position
        val bottom = position.y - radius
        val top = boxes.asSequence()
            .filter { position.x + radius > it.minX && position.x - radius < it.maxX }
            .filter { position.z + radius > it.minZ && position.z - radius < it.maxZ }
            .map { it.maxY }
            .filter { bottom - it in -PENETRATION_TOLERANCE..maxGroundDrop }
            .maxOrNull()
            ?: return null
        return FootballMotionState(position.copy(y = top + radius), Vector(), grounded = true, sleeping = true)
    }
}
