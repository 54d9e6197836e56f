/*
 * Result of trying to hold the ball: either a granted lease or a rejection reason.
 */
package moe.torrolin.football

internal sealed interface FootballHoldAttempt {
    data class Held(val lease: FootballHoldLease) : FootballHoldAttempt

    data class Rejected(val reason: FootballHoldRejectReason) : FootballHoldAttempt
}
