/*
 * Times are in milliseconds at 50 ms per tick, and negative ticks count as zero. A shot needs both
 * the global and the player cooldown expired. Pruning drops any entry whose expiry is at or before
 * now.
 */
package moe.torrolin.football

import java.util.UUID

internal object FootballShotCooldown {
    fun allowed(
        now: Long,
        globalUntil: Long,
        playerUntil: Long,
    ): Boolean = now >= globalUntil && now >= playerUntil

    fun expiresAt(
        now: Long,
        ticks: Long,
    ): Long = now + ticks.coerceAtLeast(0L) * 50L

    fun pruneExpired(
        cooldowns: MutableMap<UUID, Long>,
        now: Long,
    ) {
        cooldowns.entries.removeIf { entry -> entry.value <= now }
    }
}
