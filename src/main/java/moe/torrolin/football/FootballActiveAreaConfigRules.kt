/*
 * Validates a configured horizontal margin, falling back to DEFAULT_HORIZONTAL_MARGIN.
 */
package moe.torrolin.football

object FootballActiveAreaConfigRules {
    const val DEFAULT_HORIZONTAL_MARGIN: Int = 3
    const val MAX_HORIZONTAL_MARGIN: Int = 32

    fun horizontalMargin(value: Double): Int =
        value
            .takeIf {
                // Only whole numbers from 0 to 32 pass; for example 2.5, -1 or NaN all yield 3.
                it.isFinite() &&
                    it >= 0.0 &&
                    it <= MAX_HORIZONTAL_MARGIN &&
                    it % 1.0 == 0.0
            }?.toInt()
            ?: DEFAULT_HORIZONTAL_MARGIN
}
