/*
 * Gives a message key only for an out-of-range rejection and shows remaining milliseconds as
 * seconds with one decimal.
 */
package moe.torrolin.football

import java.util.Locale

object FootballKickFeedback {
    fun messageKey(reason: FootballShotRejectReason): String? =
        if (reason == FootballShotRejectReason.OUT_OF_RANGE) "ball_kick_too_far" else null

    /**
     * Negative input shows 0.0 and 1340 shows 1.3, and Locale.ROOT keeps the dot separator.
     */
    fun formatSeconds(remainingMillis: Long): String =
        String.format(Locale.ROOT, "%.1f", remainingMillis.coerceAtLeast(0L) / 1_000.0)
}
