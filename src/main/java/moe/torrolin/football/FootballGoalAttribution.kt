/*
 * Checks whether an impact came at or before a goal entry: the impact is placed in the last
 * accepted segment, and a later entry segment counts, as does the same segment at an equal or
 * later time.
 */
package moe.torrolin.football

internal object FootballGoalAttribution {
    private const val EPSILON = 1.0e-9

    fun impactAtOrBeforeEntry(
        entry: FootballGoalEntry,
        impactTime: Double,
        acceptedSegmentCount: Int,
    ): Boolean {
        if (!impactTime.isFinite() || acceptedSegmentCount <= 0) return false
        val impactSegmentIndex = acceptedSegmentCount - 1
        return entry.segmentIndex > impactSegmentIndex
            || (
                entry.segmentIndex == impactSegmentIndex
                    && entry.time + EPSILON >= impactTime
                )
    }
}
