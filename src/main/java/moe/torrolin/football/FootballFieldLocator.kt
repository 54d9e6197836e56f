/*
 * Finds the field whose total area contains a location and picks the lowest id when areas overlap.
 */
package moe.torrolin.football

object FootballFieldLocator {
    fun locate(fields: Collection<FootballField>, location: FootballLocation): FootballField? =
        fields.asSequence()
            .filter { it.totalArea.contains(location) }
            .sortedBy { it.id.value }
            .firstOrNull()
}
