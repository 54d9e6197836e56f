/*
 * Pushes a displacement back along a collision normal by the smaller of the penetration and its
 * inward part. A non-finite or non-positive input returns an unchanged copy.
 */
package moe.torrolin.football

import org.bukkit.util.Vector

internal object FootballRollingDisplacementRules {
    fun afterCollision(
        displacement: Vector,
        normal: Vector,
        penetration: Double,
    ): Vector {
        val result = displacement.clone()
        if (!penetration.isFinite() || penetration <= 0.0 ||
            !normal.x.isFinite() || !normal.y.isFinite() || !normal.z.isFinite()
        ) {
            return result
        }
        // Example: displacement (0,-2,0), normal (0,1,0) and penetration 0.5 give inward 2 and a
        // result of (0,-1.5,0).
        val inwardDistance = -result.dot(normal)
        if (!inwardDistance.isFinite() || inwardDistance <= 0.0) return result
        return result.add(
            normal
                .clone()
                .multiply(minOf(penetration, inwardDistance)),
        )
    }
}
