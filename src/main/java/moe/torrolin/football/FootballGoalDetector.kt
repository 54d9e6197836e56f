/*
 * Finds the first goal a ball path enters by testing each motion segment against both goal cuboids
 * with a slab test. Segments are scanned in order, and the first one that touches either goal
 * gives the entry: its scoring side, segment index, time on the segment's own clock, and position.
 * throughEntry then trims the path so it ends at that entry. Points in another world or with
 * non-finite coordinates never produce a hit.
 */
package moe.torrolin.football

import kotlin.math.abs

internal object FootballGoalDetector {
    /**
     * Treats a single move as one segment timed from 0 to 1, so the entry time equals the hit
     * fraction.
     */
    fun detect(
        field: FootballField,
        previous: FootballLocation,
        current: FootballLocation,
    ): FootballScoringSide? = detect(field, listOf(FootballMotionSegment(previous, current, 0.0, 1.0)))

    fun detect(
        field: FootballField,
        segments: Iterable<FootballMotionSegment>,
    ): FootballScoringSide? = firstEntry(field, segments)?.scoringSide

    fun firstEntry(
        field: FootballField,
        segments: Iterable<FootballMotionSegment>,
    ): FootballGoalEntry? {
        segments.forEachIndexed { index, segment ->
            val red = intersectionTime(field.redGoal, segment.start, segment.end)
            val blue = intersectionTime(field.blueGoal, segment.start, segment.end)
            if (red == null && blue == null) return@forEachIndexed
            // Entering the red goal scores for blue, and vice versa.
            val (side, hitTime) = when {
                // Red wins a tie or a red-only hit, which means blue scores; red at 0.3 and blue
                // at 0.3 gives BLUE.
                red != null && (blue == null || red <= blue) -> FootballScoringSide.BLUE to red
                else -> FootballScoringSide.RED to requireNotNull(blue)
            }
            // Maps the hit fraction onto the segment's clock: start 2.0, end 4.0 and fraction 0.25
            // give time 2.5.
            val time = segment.startTime +
                (segment.endTime - segment.startTime) * hitTime
            return FootballGoalEntry(side, index, time, segment.positionAt(time))
        }
        return null
    }

    /**
     * Keeps every segment before the entry segment, clips the entry segment at the entry time, and
     * drops all later segments.
     */
    fun throughEntry(
        segments: List<FootballMotionSegment>,
        entry: FootballGoalEntry,
    ): List<FootballMotionSegment> = buildList {
        segments.forEachIndexed { index, segment ->
            when {
                index < entry.segmentIndex -> add(segment)
                index == entry.segmentIndex -> add(segment.clippedAt(entry.time))
            }
        }
    }

    fun intersects(
        cuboid: FootballCuboid,
        start: FootballLocation,
        end: FootballLocation,
    ): Boolean = intersectionTime(cuboid, start, end) != null

    // Slab test: fraction of the segment at which it first enters the cuboid, or null if it never does.
    private fun intersectionTime(
        cuboid: FootballCuboid,
        start: FootballLocation,
        end: FootballLocation,
    ): Double? {
        if (start.world != cuboid.world || end.world != cuboid.world) return null
        if (!start.isFinite() || !end.isFinite()) return null
        // A start already inside the goal counts as entering at fraction 0.
        if (cuboid.contains(start)) return 0.0

        var entry = 0.0
        var exit = 1.0
        val starts = doubleArrayOf(start.x, start.y, start.z)
        val deltas = doubleArrayOf(
            end.x - start.x,
            end.y - start.y,
            end.z - start.z,
        )
        val mins = doubleArrayOf(
            cuboid.minX.toDouble(),
            cuboid.minY.toDouble(),
            cuboid.minZ.toDouble(),
        )
        // Adds 1 to each max block coordinate so the box covers the whole far block; maxX 10 spans
        // up to 11.0.
        val maxs = doubleArrayOf(
            cuboid.maxX + 1.0,
            cuboid.maxY + 1.0,
            cuboid.maxZ + 1.0,
        )

        repeat(3) { axis ->
            if (abs(deltas[axis]) < 1.0e-12) {
                // An axis with no movement must already lie within its slab, otherwise the segment
                // can never enter.
                if (starts[axis] < mins[axis] || starts[axis] > maxs[axis]) return null
                return@repeat
            }
            var axisEntry = (mins[axis] - starts[axis]) / deltas[axis]
            var axisExit = (maxs[axis] - starts[axis]) / deltas[axis]
            if (axisEntry > axisExit) {
                val swap = axisEntry
                axisEntry = axisExit
                axisExit = swap
            }
            entry = maxOf(entry, axisEntry)
            exit = minOf(exit, axisExit)
            if (entry > exit) return null
        }
        // Entry starts at 0 and only grows while staying at or below exit, which starts at 1, so
        // the result is a fraction in 0..1.
        return entry.takeIf { exit >= 0.0 && it <= 1.0 }
    }
}
