/*
 * Keeps kick cooldowns as absolute expiry times: one deadline shared by all players and one
 * deadline for each player UUID. consumeIfAllowedAndChanged charges a kick only when the ball's
 * velocity really changed. It then reports which cooldown blocks the kick, or sets both deadlines.
 * extendPlayer can only push a player's deadline later, while pruneExpired, removePlayer and clear
 * drop entries.
 */
package moe.torrolin.football

import org.bukkit.util.Vector
import java.util.UUID

class FootballKickCooldownState {
    var globalUntil: Long = 0L
        private set
    private val playerUntil: MutableMap<UUID, Long> = HashMap()

    fun allowed(playerId: UUID, now: Long): Boolean = FootballShotCooldown.allowed(
        now = now,
        globalUntil = globalUntil,
        playerUntil = playerUntil[playerId] ?: 0L,
    )

    fun consumeIfAllowedAndChanged(
        playerId: UUID,
        now: Long,
        settings: FootballShootSettings,
        before: Vector,
        after: Vector,
    ): FootballKickCooldownResult {
        // An unchanged velocity returns here and leaves both deadlines untouched.
        if (!FootballKickImpulseRules.changed(before, after)) return FootballKickCooldownResult.NoVelocityChange
        val playerRemaining = (playerUntil(playerId) - now).coerceAtLeast(0L)
        val globalRemaining = (globalUntil - now).coerceAtLeast(0L)
        // When both cooldowns are running, the longer one is reported and a tie goes to the
        // player's: player 5 left and global 3 left gives PlayerCooldown(5).
        if (playerRemaining > 0L && playerRemaining >= globalRemaining) {
            return FootballKickCooldownResult.PlayerCooldown(playerRemaining)
        }
        if (globalRemaining > 0L) return FootballKickCooldownResult.GlobalCooldown(globalRemaining)
        globalUntil = FootballShotCooldown.expiresAt(now, settings.globalCooldownTicks)
        playerUntil[playerId] = FootballShotCooldown.expiresAt(now, settings.playerCooldownTicks)
        return FootballKickCooldownResult.Applied
    }

    fun playerUntil(playerId: UUID): Long = playerUntil[playerId] ?: 0L

    fun extendPlayer(playerId: UUID, now: Long, ticks: Long): Long {
        // maxOf keeps an existing later deadline, and a deadline not after now removes the entry
        // instead of storing it.
        val deadline = maxOf(playerUntil(playerId), FootballShotCooldown.expiresAt(now, ticks))
        if (deadline > now) playerUntil[playerId] = deadline else playerUntil.remove(playerId)
        return deadline
    }

    fun pruneExpired(now: Long) = FootballShotCooldown.pruneExpired(playerUntil, now)
    fun removePlayer(playerId: UUID) { playerUntil.remove(playerId) }
    fun clear() { globalUntil = 0L; playerUntil.clear() }
}
