/*
 * Picks the candidate with the greatest horizontal influence and breaks ties by the player id
 * string. An empty collection gives null.
 */
package moe.torrolin.football

internal object FootballTouchAttribution {
    fun chooseBody(candidates: Collection<FootballTouchCandidate>): FootballTouchCandidate? =
        candidates.sortedWith(
            compareByDescending<FootballTouchCandidate> { it.horizontalInfluence }
                .thenBy { it.playerId.toString() },
        ).firstOrNull()
}
