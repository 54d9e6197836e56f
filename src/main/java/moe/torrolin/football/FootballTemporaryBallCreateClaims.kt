/*
 * Keeps at most one pending create claim and one completed claim awaiting feedback for each
 * creator. A claim is put as current and is then either cancelled or completed. Completing moves
 * it to the feedback map, and consumeFeedback removes it from there once. Cancel and complete act
 * only when the policy accepts the claim, so a superseded claim or one from another service
 * generation changes nothing.
 */
package moe.torrolin.football

import java.util.UUID

internal class FootballTemporaryBallCreateClaims {
    private val currentByCreator = linkedMapOf<UUID, FootballTemporaryBallCreateClaim>()
    private val feedbackByCreator = linkedMapOf<UUID, FootballTemporaryBallCreateClaim>()

    fun put(claim: FootballTemporaryBallCreateClaim) {
        // A new request drops any unconsumed feedback from the same creator, so earlier feedback
        // can no longer be consumed.
        feedbackByCreator.remove(claim.creatorId)
        currentByCreator[claim.creatorId] = claim
    }

    fun accepts(claim: FootballTemporaryBallCreateClaim, serviceGeneration: Long): Boolean =
        FootballTemporaryBallCreatePolicy.accepts(currentByCreator[claim.creatorId], claim, serviceGeneration)

    fun cancel(claim: FootballTemporaryBallCreateClaim, serviceGeneration: Long): Boolean {
        if (!accepts(claim, serviceGeneration)) return false
        // The two-argument remove deletes the entry only while it still equals this claim.
        return currentByCreator.remove(claim.creatorId, claim)
    }

    fun complete(claim: FootballTemporaryBallCreateClaim, serviceGeneration: Long): Boolean {
        if (!accepts(claim, serviceGeneration)) return false
        currentByCreator.remove(claim.creatorId)
        feedbackByCreator[claim.creatorId] = claim
        return true
    }

    /**
     * Returns true only for the exact claim stored, and only the first time.
     */
    fun consumeFeedback(claim: FootballTemporaryBallCreateClaim): Boolean =
        feedbackByCreator.remove(claim.creatorId, claim)

    fun remove(creatorId: UUID) {
        currentByCreator.remove(creatorId)
        feedbackByCreator.remove(creatorId)
    }

    fun clear() {
        currentByCreator.clear()
        feedbackByCreator.clear()
    }

    fun currentSize(): Int = currentByCreator.size

    fun feedbackSize(): Int = feedbackByCreator.size
}
