package moe.torrolin.football

import java.util.UUID

/** One player's kick feedback epoch; clear and removePlayer end it. */
data class FootballKickFeedbackGeneration(
    val playerId: UUID,
    val epoch: Long,
)

/** The right to show one kick feedback message. */
data class FootballKickFeedbackClaim(
    val generation: FootballKickFeedbackGeneration,
    val sequence: Long,
)

/**
 * Rate-limits kick feedback per player on the monotonic millisecond clock. Listener, region and
 * player threads all call in, so every member is synchronized.
 */
class FootballKickFeedbackLimiter {
    private class Entry(val epoch: Long) {
        var latest: FootballKickFeedbackClaim? = null
        var claimedAtMillis = 0L
    }

    private val entries = HashMap<UUID, Entry>()

    /** Epochs and claim sequences share this counter, so an ended epoch never comes back. */
    private var counter = 0L

    @Synchronized
    fun generation(playerId: UUID): FootballKickFeedbackGeneration =
        FootballKickFeedbackGeneration(playerId, entries.getOrPut(playerId) { Entry(++counter) }.epoch)

    @Synchronized
    fun isCurrent(generation: FootballKickFeedbackGeneration): Boolean =
        entries[generation.playerId]?.epoch == generation.epoch

    /**
     * Null when the generation is stale or belongs to another player, or when the player's last
     * claim is less than MIN_INTERVAL_MILLIS old. A new claim supersedes the previous one.
     */
    @Synchronized
    fun claim(
        playerId: UUID,
        nowMillis: Long,
        generation: FootballKickFeedbackGeneration,
    ): FootballKickFeedbackClaim? {
        if (generation.playerId != playerId || !isCurrent(generation)) return null
        val entry = entries.getValue(playerId)
        if (entry.latest != null && nowMillis - entry.claimedAtMillis < MIN_INTERVAL_MILLIS) return null
        return FootballKickFeedbackClaim(generation, ++counter).also {
            entry.latest = it
            entry.claimedAtMillis = nowMillis
        }
    }

    /** True while the claim's generation is current and it is the player's newest claim. */
    @Synchronized
    fun accepts(claim: FootballKickFeedbackClaim): Boolean =
        isCurrent(claim.generation) && entries[claim.generation.playerId]?.latest == claim

    @Synchronized
    fun removePlayer(playerId: UUID) {
        entries.remove(playerId)
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    companion object {
        private const val MIN_INTERVAL_MILLIS = 500L
    }
}
