/*
 * Counts the ball as supported when the gap lies within -0.02..0.08 and the vertical velocity is
 * at most four times restSpeed; a null gap is never supported.
 */
package moe.torrolin.football

internal object FootballGroundContactRules {
    const val PROBE = 0.08
    private const val PENETRATION_TOLERANCE = -0.02

    fun supported(
        gap: Double?,
        verticalVelocity: Double,
        restSpeed: Double,
    ): Boolean =
        gap != null &&
            gap in PENETRATION_TOLERANCE..PROBE &&
            verticalVelocity <= restSpeed * 4.0
}
