/*
 * A sphere is clear when no box yields a collision result, so an empty box list counts as clear.
 */
package moe.torrolin.football

import org.bukkit.util.BoundingBox

internal object FootballWorldPenetrationRules {
    fun clear(center: FootballLocation, radius: Double, boxes: Collection<BoundingBox>): Boolean =
        boxes.none { FootballBallPhysics.sphereBoxCollision(center, radius, it) != null }
}
