/*
 * Holds one temporary action-bar message per player in a concurrent map. current returns a message
 * only while its epoch matches and its expiry has not passed, and drops stale entries as it finds
 * them.
 */
package moe.torrolin.football

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component

class FootballActionBarTransientStore {
    private val entries = ConcurrentHashMap<UUID, FootballActionBarTransient>()

    fun put(
        playerId: UUID,
        transient: FootballActionBarTransient,
    ) {
        entries[playerId] = transient
    }

    fun current(
        playerId: UUID,
        epoch: Long,
        nowMillis: Long,
    ): Component? {
        val message = entries[playerId] ?: return null
        if (message.epoch != epoch || nowMillis >= message.expiresAtMillis) {
            // Two-argument remove deletes only this exact entry, so a message put concurrently
            // after the read survives.
            entries.remove(playerId, message)
            return null
        }
        return message.component
    }

    fun remove(playerId: UUID) {
        entries.remove(playerId)
    }

    fun clear() {
        entries.clear()
    }

    fun size(): Int = entries.size
}
