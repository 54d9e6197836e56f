/*
 * Decides whether a queued shot may still be applied. It returns null to accept the shot and
 * LIFECYCLE_CHANGED whenever any check fails.
 */
package moe.torrolin.football

import java.util.UUID

object FootballAcceptedShotPolicy {
    fun rejectReason(
        shot: FootballAcceptedShot,
        running: Boolean,
        currentGeneration: Long,
        currentHitboxId: UUID?,
        ownerMatches: Boolean,
        holderPresent: Boolean,
        goalLocked: Boolean,
    ): FootballShotRejectReason? =
        if (
            running &&
            !holderPresent &&
            !goalLocked &&
            shot.generation == currentGeneration &&
            shot.hitboxId == currentHitboxId &&
            ownerMatches
        ) {
            // Accepted only while running, unheld and not goal-locked, with matching generation,
            // hitbox id and owner.
            null
        } else {
            FootballShotRejectReason.LIFECYCLE_CHANGED
        }
}
