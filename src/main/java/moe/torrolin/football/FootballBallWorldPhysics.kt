/*
 * Moves a ball through block collision shapes for one tick, split into substeps, and then settles
 * it onto ground within reach. Both trace overloads first apply forces to the velocity.
 * continuePrepared uses the given velocity as it is and moves only a clamped fraction of the tick.
 * Before each block read, the code checks that the chunks are loaded and owned by the current
 * region, and returns null if they are not. A FootballWorldStep holds the state after forces, the
 * final state, and one segment per substep.
 */
package moe.torrolin.football

import kotlin.math.floor
import org.bukkit.Bukkit
import org.bukkit.World
import org.bukkit.util.BoundingBox
import org.bukkit.util.Vector

internal object FootballBallWorldPhysics {
    /**
     * This is how far below the ball's bottom the code looks for ground: groundTop and the last
     * accessibility check both extend their reach by it.
     */
    private const val GROUND_PROBE = 0.08

    fun step(world: World, state: FootballMotionState, settings: FootballBallSettings): FootballMotionState? =
        trace(world, state, settings)?.state

    fun trace(world: World, state: FootballMotionState, settings: FootballBallSettings): FootballWorldStep? =
        trace(world, state, settings, timeScale = 1.0, applyForces = true)

    /**
     * Because forces are skipped, the state's velocity is not changed; with timeScale 0.5 the ball
     * covers half its velocity, in as many substeps as that distance needs.
     */
    fun continuePrepared(world: World, state: FootballMotionState, settings: FootballBallSettings, timeScale: Double): FootballWorldStep? =
        trace(world, state, settings, timeScale.coerceIn(0.0, 1.0), applyForces = false)

    private fun trace(
        world: World,
        state: FootballMotionState,
        settings: FootballBallSettings,
        timeScale: Double,
        applyForces: Boolean
    ): FootballWorldStep? {
        val radius = settings.radius
        // This check uses a fixed reach because the final velocity is not known yet, but the
        // grounded probe just below must be able to read blocks.
        if (!worldBlocksAccessible(world, state.position, FootballWorldTraceBounds.initialReach(radius, settings.physics.maxStepDistance))) {
            return null
        }
        // The stored grounded flag survives only if ground is still found and the contact rules
        // accept the gap and vertical speed; otherwise forces are applied as if the ball were
        // airborne.
        val wasGrounded = state.grounded && run {
            val gap = groundTop(world, state.position, radius)?.let { state.position.y - radius - it }
            FootballGroundContactRules.supported(gap, state.velocity.y, settings.physics.restSpeed)
        }
        var velocity = if (applyForces) FootballBallPhysics.applyForces(state.velocity, wasGrounded, settings.physics) else state.velocity.clone()
        // prepared records the velocity after forces and before any collision, with sleeping
        // cleared.
        val prepared = FootballMotionState(state.position, velocity.clone(), wasGrounded, sleeping = false)
        // For example, radius 0.25, speed 1.0, timeScale 1 and maxStepDistance 0.3 give a reach of
        // 1.55 blocks.
        val maximumDistance = radius + velocity.length() * timeScale + settings.physics.maxStepDistance
        if (!worldBlocksAccessible(world, state.position, maximumDistance)) {
            return null
        }
        var position = state.position
        var grounded = wasGrounded
        val totalMotion = velocity.clone().multiply(timeScale)
        val substeps = FootballBallPhysics.substeps(totalMotion, settings.physics.maxStepDistance)
        val segments = ArrayList<FootballMotionSegment>(substeps)
        // Each substep moves an equal share of the scaled velocity; this value is recomputed after
        // each substep, so a bounce redirects the remaining motion.
        var displacement = velocity.clone().multiply(timeScale / substeps)
        repeat(substeps) { index ->
            val start = position
            val segmentVelocity = velocity.clone()
            val intendedDisplacement = displacement.clone()
            var segmentDisplacement = intendedDisplacement.clone()
            var candidate = FootballBallPhysics.move(position, intendedDisplacement)
            // Push the ball out of the deepest overlapping box, at most three times per substep.
            var remainingResolutions = 3
            // The loop stops early once nothing overlaps; any overlap left after three pushes is
            // caught by the penetration check below.
            while (remainingResolutions-- > 0) {
                if (!worldBlocksAccessible(world, candidate, radius)) {
                    return null
                }
                val collision = collisionBoxes(world, candidate, radius)
                    .mapNotNull { FootballBallPhysics.sphereBoxCollision(candidate, radius, it) }
                    .maxByOrNull { it.penetration }
                    ?: break
                // The recorded segment displacement is adjusted for the push, while the reflected
                // velocity only affects later substeps.
                segmentDisplacement = FootballRollingDisplacementRules.afterCollision(segmentDisplacement, collision.normal, collision.penetration)
                // The extra 0.0001 places the ball just outside the surface, so the same box is
                // not found again at zero depth.
                candidate = FootballBallPhysics.move(candidate, collision.normal.clone().multiply(collision.penetration + 0.0001))
                velocity = FootballBallPhysics.reflect(velocity, collision.normal, settings.physics)
                // Only a normal that points mostly upward counts as landing; walls and ceilings
                // leave grounded as it is.
                if (collision.normal.y > 0.5) {
                    grounded = true
                }
            }
            if (!worldBlocksAccessible(world, candidate, radius)) {
                return null
            }
            // A ball still inside a block abandons the whole step rather than keeping an
            // overlapping position.
            if (!FootballWorldPenetrationRules.clear(candidate, radius, collisionBoxes(world, candidate, radius))) {
                return null
            }
            position = candidate
            // With 4 substeps, index 1 covers fractions 0.25 to 0.5.
            segments += FootballMotionSegment(
                start,
                position,
                index.toDouble() / substeps,
                (index + 1).toDouble() / substeps,
                segmentVelocity,
                segmentDisplacement
            )
            displacement = velocity.clone().multiply(timeScale / substeps)
        }
        if (!worldBlocksAccessible(world, position, radius + GROUND_PROBE)) {
            return null
        }
        // A supported contact snaps the ball so its bottom rests on the top and zeroes vertical
        // speed. Missing or unsupported ground clears grounded, even if a collision set it during
        // the substeps.
        groundTop(world, position, radius)?.let { top ->
            val gap = position.y - radius - top
            if (FootballGroundContactRules.supported(gap, velocity.y, settings.physics.restSpeed)) {
                position = position.copy(y = top + radius)
                velocity.y = 0.0
                grounded = true
            } else {
                grounded = false
            }
        } ?: run {
            grounded = false
        }
        val sleeping = FootballBallPhysics.shouldSleep(velocity, grounded, settings.physics.restSpeed)
        if (sleeping) {
            velocity = Vector()
        }
        return FootballWorldStep(prepared, FootballMotionState(position, velocity, grounded, sleeping), segments)
    }

    /**
     * Returns null when the blocks around the ball cannot be read.
     */
    fun isClear(world: World, center: FootballLocation, radius: Double): Boolean? {
        if (!worldBlocksAccessible(world, center, radius)) {
            return null
        }
        return FootballBallHolding.releaseClear(center, radius, collisionBoxes(world, center, radius))
    }

    fun stopAtGround(world: World, state: FootballMotionState, settings: FootballBallSettings): FootballMotionState? {
        val radius = settings.radius
        if (!worldBlocksAccessible(world, state.position, radius)) {
            return null
        }
        // Example: y 70.3, maxGroundDrop 2 and radius 0.25 give minY floor(68.05) = 68 and maxY
        // floor(70.55) = 70; clamping to world height can empty the range.
        val minY = floor(state.position.y - settings.stopping.maxGroundDrop - radius).toInt().coerceAtLeast(world.minHeight)
        val maxY = floor(state.position.y + radius).toInt().coerceAtMost(world.maxHeight - 1)
        if (minY > maxY) {
            return null
        }
        return FootballStoppingGround.stopState(
            state,
            radius,
            settings.stopping.maxGroundDrop,
            collisionBoxes(
                world,
                floor(state.position.x - radius).toInt(),
                floor(state.position.x + radius).toInt(),
                minY,
                maxY,
                floor(state.position.z - radius).toInt(),
                floor(state.position.z + radius).toInt()
            )
        )
    }

    private fun collisionBoxes(world: World, center: FootballLocation, radius: Double): List<BoundingBox> =
        collisionBoxes(
            world,
            floor(center.x - radius).toInt(),
            floor(center.x + radius).toInt(),
            floor(center.y - radius).toInt(),
            floor(center.y + radius).toInt(),
            floor(center.z - radius).toInt(),
            floor(center.z + radius).toInt()
        )

    /**
     * Visits every block in the inclusive ranges and adds each collision box, placed at that
     * block's coordinates.
     */
    private fun collisionBoxes(
        world: World,
        minX: Int,
        maxX: Int,
        minY: Int,
        maxY: Int,
        minZ: Int,
        maxZ: Int
    ): List<BoundingBox> {
        val boxes = ArrayList<BoundingBox>()
        for (x in minX..maxX) {
            for (y in minY..maxY) {
                for (z in minZ..maxZ) {
                    val block = world.getBlockAt(x, y, z)
                    block.collisionShape.boundingBoxes.forEach { box ->
                        boxes += FootballBallPlacement.worldBox(x, y, z, box)
                    }
                }
            }
        }
        return boxes
    }

    /**
     * Keeps the highest box top that is not above the center, overlaps the ball's square x/z
     * footprint, and lies between 0.02 above and GROUND_PROBE below the ball's bottom. Example:
     * center y 65.3 and radius 0.25 put the bottom at 65.05, so a top at 65.0 (gap 0.05) counts
     * and one at 64.9 (gap 0.15) does not.
     */
    private fun groundTop(world: World, center: FootballLocation, radius: Double): Double? =
        collisionBoxes(world, center.copy(y = center.y - GROUND_PROBE), radius + GROUND_PROBE)
            .asSequence()
            .filter { it.maxY <= center.y + 1.0e-6 }
            .filter { center.x + radius > it.minX && center.x - radius < it.maxX }
            .filter { center.z + radius > it.minZ && center.z - radius < it.maxZ }
            .map { it.maxY }
            .filter { top -> center.y - radius - top in -0.02..GROUND_PROBE }
            .maxOrNull()

    /**
     * Turns the reach around the center into a chunk rectangle, which must be loaded and owned by
     * the current region.
     */
    private fun worldBlocksAccessible(world: World, center: FootballLocation, reach: Double) =
        FootballWorldRegionGuard.canReadBlocks(
            FootballWorldRegionGuard.chunkRectangle(center, reach),
            world::isChunkLoaded
        ) { rectangle ->
            Bukkit.isOwnedByCurrentRegion(world, rectangle.minChunkX, rectangle.minChunkZ, rectangle.maxChunkX, rectangle.maxChunkZ)
        }
}
