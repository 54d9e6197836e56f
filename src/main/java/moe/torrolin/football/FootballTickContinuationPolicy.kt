/*
 * A pending shot always keeps a runtime ticking. Otherwise a field ball continues on pending
 * player movement or by the recovery policy's answer. A temporary ball stops only when it is
 * sleeping with no pending movement and ignores out-of-play grace.
 */
package moe.torrolin.football

/** Decides whether a ball runtime keeps ticking. */
internal object FootballTickContinuationPolicy {
    fun shouldContinue(
        kind: FootballBallRuntimeKind,
        sleeping: Boolean,
        pendingPlayerMovement: Boolean,
        outOfPlayGrace: Boolean,
        pendingShot: Boolean,
    ): Boolean = pendingShot || when (kind) {
        FootballBallRuntimeKind.FIELD -> pendingPlayerMovement ||
            FootballRecoveryPolicy.shouldContinueTick(sleeping, outOfPlayGrace)
        FootballBallRuntimeKind.TEMPORARY -> !sleeping || pendingPlayerMovement
    }
}
