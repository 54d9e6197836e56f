/*
 * Keeps, per player, the time of their last dash press and turns the gap between two presses into
 * a horizontal impulse. enter sets a start time without overwriting an existing one. press swaps
 * in the new time and scores the interval since the old one. remove and clear drop the stored
 * times, so the player's next press only re-arms.
 */
package moe.torrolin.football

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

class FootballDashRhythm {
    private val lastPressByPlayer = ConcurrentHashMap<UUID, Long>()

    fun enter(playerId: UUID, nowMillis: Long) {
        lastPressByPlayer.putIfAbsent(playerId, nowMillis)
    }

    fun press(playerId: UUID, nowMillis: Long, settings: FootballDashSettings): FootballDashRelease {
        val previous = lastPressByPlayer.put(playerId, nowMillis)
            ?: return FootballDashRelease(FootballDashReleaseResult.ARMED)
        // Clamped at zero so a negative gap between timestamps counts as no time passed, which
        // makes the press TOO_EARLY.
        val elapsed = (nowMillis - previous).coerceAtLeast(0L)
        // Ticks are converted at 50 ms per server tick.
        val minimum = settings.minimumReleaseTicks * 50L
        if (elapsed < minimum) {
            return FootballDashRelease(FootballDashReleaseResult.TOO_EARLY, elapsed)
        }
        val fullCharge = settings.fullChargeTicks * 50L
        // A gap at or past fullCharge scores 1.0, so a fullCharge equal to or below minimum never
        // reaches the division. With minimum 10 and full 30 ticks (500 and 1500 ms), a 1000 ms gap
        // gives a charge of 0.5 before the curve.
        val charge = if (elapsed >= fullCharge) {
            1.0
        } else {
            (elapsed - minimum).toDouble() / (fullCharge - minimum).toDouble()
        }
        val curved = charge.coerceIn(0.0, 1.0).pow(settings.curveExponent)
        val impulse = settings.minimumHorizontalImpulse +
            (settings.maximumHorizontalImpulse - settings.minimumHorizontalImpulse) * curved
        return FootballDashRelease(FootballDashReleaseResult.RELEASE, elapsed, impulse)
    }

    fun remove(playerId: UUID) {
        lastPressByPlayer.remove(playerId)
    }

    fun startedAt(playerId: UUID): Long? = lastPressByPlayer[playerId]

    fun clear() {
        lastPressByPlayer.clear()
    }

    fun size(): Int {
        return lastPressByPlayer.size
    }
}
