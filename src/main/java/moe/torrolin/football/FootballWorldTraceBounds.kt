package moe.torrolin.football

/** Lookup reach for the first world trace: the radius plus at least 0.08 of step distance. */
internal object FootballWorldTraceBounds {
    fun initialReach(radius: Double, maxStepDistance: Double): Double {
        // Step distance is floored at 0.08. For example, radius 0.25 with step 0.02 gives a reach
        // of 0.33.
        return radius + maxStepDistance.coerceAtLeast(0.08)
    }
}
