/*
 * Finds the football field a location belongs to by its horizontal footprint and uses vertical
 * distance to settle overlapping fields.
 */
package moe.torrolin.football

object FootballMatchAudiencePolicy {
    /**
     * Block bounds are inclusive, so max + 1.0 is the exclusive edge, and y is never checked here.
     */
    fun contains(field: FootballField, location: FootballLocation): Boolean =
        location.world == field.totalArea.world &&
            location.x >= field.totalArea.minX &&
            location.x < field.totalArea.maxX + 1.0 &&
            location.z >= field.totalArea.minZ &&
            location.z < field.totalArea.maxZ + 1.0

    /**
     * The field nearest in height wins, and a tie goes to the lowest id value.
     */
    fun locate(fields: Collection<FootballField>, location: FootballLocation): FootballField? {
        return fields
            .asSequence()
            .filter { contains(it, location) }
            .sortedWith(
                compareBy<FootballField> { verticalDistance(it.totalArea, location.y) }
                    .thenBy { it.id.value },
            )
            .firstOrNull()
    }

    fun locateUnique(fields: Collection<FootballField>, location: FootballLocation): FootballField? {
        val ranked = fields.asSequence()
            .filter { contains(it, location) }
            .map { it to verticalDistance(it.totalArea, location.y) }
            .sortedWith(compareBy<Pair<FootballField, Double>> { it.second }.thenBy { it.first.id.value })
            .toList()
        val first = ranked.firstOrNull() ?: return null
        // Two fields tied at the nearest distance give null instead of a choice by id.
        return if (ranked.getOrNull(1)?.second == first.second) null else first.first
    }

    /**
     * Inside the vertical span the result is zero. With minY 60, maxY 70 and y 72.5, the result is
     * 1.5.
     */
    internal fun verticalDistance(area: FootballCuboid, y: Double): Double = when {
        y < area.minY -> area.minY - y
        y >= area.maxY + 1.0 -> y - (area.maxY + 1.0)
        else -> 0.0
    }
}
