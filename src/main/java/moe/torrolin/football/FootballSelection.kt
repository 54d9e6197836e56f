package moe.torrolin.football

/**
 * The manual pos1/pos2 selection. touchedAt is in epoch millis.
 */
data class FootballSelection(
    val first: FootballBlockPoint? = null,
    val second: FootballBlockPoint? = null,
    val touchedAt: Long = 0L,
) {
    /**
     * Null until both points are set.
     */
    fun cuboid(): FootballCuboid? = if (first != null && second != null) FootballCuboid.from(first, second) else null
}
