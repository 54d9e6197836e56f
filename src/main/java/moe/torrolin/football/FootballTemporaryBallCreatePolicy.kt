/*
 * Pure decision rules for temporary-ball creation, covering claim acceptance and placement status.
 */
package moe.torrolin.football

internal object FootballTemporaryBallCreatePolicy {
    /**
     * A null current claim never equals the non-null request, so it always rejects.
     */
    fun accepts(
        current: FootballTemporaryBallCreateClaim?,
        requested: FootballTemporaryBallCreateClaim,
        serviceGeneration: Long,
    ): Boolean = current == requested && requested.serviceGeneration == serviceGeneration

    fun placementStatus(
        chunkLoaded: Boolean,
        clear: Boolean?,
    ): FootballTemporaryBallPlacementStatus = when {
        // A null clear flag is treated like an unloaded chunk and gives UNAVAILABLE rather than
        // BLOCKED.
        !chunkLoaded || clear == null -> FootballTemporaryBallPlacementStatus.UNAVAILABLE
        !clear -> FootballTemporaryBallPlacementStatus.BLOCKED
        else -> FootballTemporaryBallPlacementStatus.CLEAR
    }
}
