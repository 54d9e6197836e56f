/*
 * Maps a hold rejection reason to a message key; any reason other than the three listed falls back
 * to a generic unavailable key.
 */
package moe.torrolin.football

internal object FootballHoldFeedback {
    fun messageKey(reason: FootballHoldRejectReason): String = when (reason) {
        FootballHoldRejectReason.OUT_OF_RANGE -> "ball_holding_too_far"
        FootballHoldRejectReason.BALL_ALREADY_HELD -> "ball_holding_occupied"
        FootballHoldRejectReason.PLAYER_ALREADY_HOLDING -> "ball_holding_already_holding"
        else -> "ball_holding_unavailable"
    }
}
