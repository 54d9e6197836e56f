package moe.torrolin.football

internal object FootballActiveAreaPolicy {
    /**
     * Inside the total area, with X and Z at most horizontalMargin blocks outside the play area.
     * Example: play area minX 0, maxX 9 and margin 3 accept x from -3 up to just below 13.
     */
    fun contains(field: FootballField, location: FootballLocation, settings: FootballActiveAreaSettings): Boolean {
        val play = field.playArea
        val margin = settings.horizontalMargin
        return field.totalArea.contains(location) &&
            location.x >= play.minX - margin && location.x < play.maxX + 1.0 + margin &&
            location.z >= play.minZ - margin && location.z < play.maxZ + 1.0 + margin
    }

    /**
     * A block counts by its centre, so its X and Z may be at most horizontalMargin blocks past the
     * play area's edge blocks.
     */
    fun contains(field: FootballField, target: FootballBlockPoint, settings: FootballActiveAreaSettings): Boolean =
        contains(field, FootballLocation(target.world, target.x + 0.5, target.y + 0.5, target.z + 0.5), settings)
}
