/*
 * Bounded FIFO of accepted shots that holds at most one pending shot per player. The
 * pendingPlayers set mirrors the players in the deque, so offer, poll and removePlayer each update
 * both.
 */
package moe.torrolin.football

import java.util.ArrayDeque
import java.util.HashSet
import java.util.UUID

class FootballAcceptedShotQueue(
    maximumSize: Int = 128,
) {
    /**
     * Non-positive sizes become 1, so the queue always holds at least one shot.
     */
    private val limit = maximumSize.coerceAtLeast(1)
    private val requests = ArrayDeque<FootballAcceptedShot>()
    private val pendingPlayers = HashSet<UUID>()

    val size: Int
        get() = requests.size

    val isNotEmpty: Boolean
        get() = requests.isNotEmpty()

    fun canOffer(playerId: UUID): Boolean =
        playerId !in pendingPlayers && requests.size < limit

    fun offer(shot: FootballAcceptedShot): Boolean {
        if (!canOffer(shot.request.playerId)) return false
        requests.addLast(shot)
        pendingPlayers.add(shot.request.playerId)
        return true
    }

    fun poll(): FootballAcceptedShot? {
        val shot = requests.pollFirst() ?: return null
        pendingPlayers.remove(shot.request.playerId)
        return shot
    }

    fun removePlayer(playerId: UUID) {
        // A player absent from the set has no queued shot, so the deque scan is skipped.
        if (!pendingPlayers.remove(playerId)) return
        requests.removeIf { it.request.playerId == playerId }
    }

    fun clear() {
        requests.clear()
        pendingPlayers.clear()
    }
}
