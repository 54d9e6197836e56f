package moe.torrolin.football

internal object FootballStoppingConfigRules {
    /**
     * A negative or non-finite value gives the default; anything else is capped at maximum. For
     * example, (-1.0, 0.9, 3.0) gives 0.9 and (5.0, 0.9, 3.0) gives 3.0.
     */
    fun nonNegativeFinite(value: Double, default: Double, maximum: Double): Double =
        if (value.isFinite() && value >= 0.0) value.coerceAtMost(maximum) else default
}
