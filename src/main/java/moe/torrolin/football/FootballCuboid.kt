package moe.torrolin.football

/**
 * Bounds are inclusive block coordinates, so a location is inside up to just below max + 1.
 */
data class FootballCuboid(
    val world: String,
    val minX: Int,
    val minY: Int,
    val minZ: Int,
    val maxX: Int,
    val maxY: Int,
    val maxZ: Int,
) {
    init {
        require(minX <= maxX && minY <= maxY && minZ <= maxZ) { "invalid-cuboid" }
    }

    /**
     * Counted in whole blocks: minY 64 and maxY 67 give 4.
     */
    val height: Int get() = maxY - minY + 1

    fun contains(location: FootballLocation): Boolean =
        location.world == world &&
            location.x >= minX && location.x < maxX + 1.0 &&
            location.y >= minY && location.y < maxY + 1.0 &&
            location.z >= minZ && location.z < maxZ + 1.0

    fun contains(other: FootballCuboid): Boolean =
        other.world == world &&
            other.minX >= minX && other.maxX <= maxX &&
            other.minY >= minY && other.maxY <= maxY &&
            other.minZ >= minZ && other.maxZ <= maxZ

    /**
     * True only when both share at least one whole block; cuboids that merely touch faces do not
     * overlap.
     */
    fun overlapsVolume(other: FootballCuboid): Boolean =
        other.world == world &&
            minX <= other.maxX && other.minX <= maxX &&
            minY <= other.maxY && other.minY <= maxY &&
            minZ <= other.maxZ && other.minZ <= maxZ

    companion object {
        /**
         * Orders each axis, so the two corners may be given in any order. Corners in different
         * worlds give null.
         */
        fun from(first: FootballBlockPoint, second: FootballBlockPoint): FootballCuboid? =
            if (first.world != second.world) null
            else FootballCuboid(
                first.world,
                minOf(first.x, second.x), minOf(first.y, second.y), minOf(first.z, second.z),
                maxOf(first.x, second.x), maxOf(first.y, second.y), maxOf(first.z, second.z),
            )
    }
}
