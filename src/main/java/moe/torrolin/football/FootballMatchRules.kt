/*
 * Checks team names, match durations and added time against settings, and orders player counts and
 * player lists deterministically.
 */
package moe.torrolin.football

import java.util.UUID

internal object FootballMatchRules {
    fun validTeamName(raw: String, maxLength: Int): String? {
        val value = raw.trim()
        // Yields the trimmed name, or null if it is empty, longer than maxLength or holds any
        // control character.
        return value.takeIf { it.isNotEmpty() && it.length <= maxLength && it.none { char -> char == '\n' || char == '\r' || Character.isISOControl(char) } }
    }

    fun validDuration(seconds: Long, settings: FootballMatchSettings): Boolean =
        seconds in settings.minDurationSeconds..settings.maxDurationSeconds

    /**
     * Bounds are inclusive; with a 600 total cap and 540 already added, 60 passes but 61 fails,
     * given both lie in the per-add range.
     */
    fun validAddedTime(seconds: Long, currentTotal: Long, settings: FootballMatchSettings): Boolean =
        seconds in settings.minAddedSeconds..settings.maxAddedSeconds &&
            currentTotal + seconds <= settings.maxTotalAddedSeconds

    /**
     * Highest count comes first; ties go to the lowercase name, then the id text.
     */
    fun sortedCounts(values: Map<UUID, Pair<String, Int>>): List<FootballMatchPlayerCount> =
        values.map { (id, value) -> FootballMatchPlayerCount(id, value.first, value.second) }
            .sortedWith(compareByDescending<FootballMatchPlayerCount> { it.count }
                .thenBy { it.playerName.lowercase() }
                .thenBy { it.playerId.toString() })

    /**
     * Only the first entry for each player id is kept before sorting.
     */
    fun sortedPlayers(values: Collection<FootballMatchPlayer>): List<FootballMatchPlayer> =
        values.distinctBy { it.playerId }
            .sortedWith(compareBy<FootballMatchPlayer> { it.playerName.lowercase() }
                .thenBy { it.playerId.toString() })
}
