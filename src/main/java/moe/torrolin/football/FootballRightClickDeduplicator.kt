package moe.torrolin.football

import java.util.UUID
import kotlin.math.abs

data class FootballRightClickClaim(
    val playerId: UUID,
    val entityId: UUID,
    val tickLived: Int,
    val path: FootballRightClickEventPath,
)

/**
 * One right click on a ball arrives as both an interact-at and an interact-entity event; this lets
 * only one of them act. A click is keyed on player, entity and the player's tick. Events of
 * different players run on different threads, so every member is synchronized.
 */
class FootballRightClickDeduplicator {
    private data class Click(val playerId: UUID, val entityId: UUID, val tickLived: Int)

    private class State {
        val paths = mutableSetOf<FootballRightClickEventPath>()
        var action: FootballRightClickAction? = null
    }

    private val clicks = HashMap<Click, State>()

    /**
     * Null when this path was already seen for the click. Beginning one path never blocks the
     * other; only accept does.
     */
    @Synchronized
    fun begin(
        eventPlayer: UUID,
        entityId: UUID,
        tickLived: Int,
        path: FootballRightClickEventPath,
    ): FootballRightClickClaim? {
        // The player's clicks more than RETENTION_TICKS away from this tick (either way, since the
        // tick count restarts) are dropped.
        clicks.keys.removeIf { it.playerId == eventPlayer && abs(tickLived - it.tickLived) > RETENTION_TICKS }
        val state = clicks.getOrPut(Click(eventPlayer, entityId, tickLived)) { State() }
        if (!state.paths.add(path)) return null
        return FootballRightClickClaim(eventPlayer, entityId, tickLived, path)
    }

    /**
     * Records the click's action. False when the click already acted through either path, or its
     * state was cleared since begin.
     */
    @Synchronized
    fun accept(claim: FootballRightClickClaim, action: FootballRightClickAction): Boolean {
        val state = clicks[Click(claim.playerId, claim.entityId, claim.tickLived)] ?: return false
        if (state.action != null) return false
        state.action = action
        return true
    }

    @Synchronized
    fun removePlayer(playerId: UUID) {
        clicks.keys.removeIf { it.playerId == playerId }
    }

    @Synchronized
    fun clear() {
        clicks.clear()
    }

    companion object {
        private const val RETENTION_TICKS = 3
    }
}
