/*
 * Holds recent click claims so an identical claim succeeds only once until it is released, removed
 * or aged out, with pruning done only when a new claim arrives.
 */
package moe.torrolin.football

import java.util.UUID

class FootballClickClaimState(
    private val retentionTicks: Int = 3,
) {
    private val claims = linkedSetOf<FootballClickClaim>()

    /**
     * Old claims are pruned using the incoming tick first, and false means an equal claim is still
     * held.
     */
    fun claim(value: FootballClickClaim): Boolean {
        prune(value.playerTick)
        return claims.add(value)
    }

    fun release(value: FootballClickClaim) {
        claims.remove(value)
    }

    fun removePlayer(playerId: UUID) {
        claims.removeIf { it.playerId == playerId }
    }

    fun removeRuntime(runtimeId: FootballFieldId) {
        claims.removeIf { it.runtimeId == runtimeId }
    }

    fun clear() {
        claims.clear()
    }

    private fun prune(currentTick: Int) {
        claims.removeIf {
            // With retention 3, a claim from tick 10 survives tick 13 and is dropped from tick 14,
            // while claims stamped later than the current tick are kept.
            currentTick >= it.playerTick && currentTick - it.playerTick > retentionTicks
        }
    }
}
