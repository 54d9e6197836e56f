package moe.torrolin.football

/** Clamps finite values into range; non-finite values yield the fallback. */
object FootballNumericConfigRules {
    /**
     * Non-finite input returns the fallback unclamped. For example, bounded(5.0, 1.0, 0.0, 2.0)
     * gives 2.0.
     */
    fun bounded(value: Double, fallback: Double, minimum: Double, maximum: Double): Double {
        if (!value.isFinite()) return fallback
        return value.coerceIn(minimum, maximum)
    }
}
