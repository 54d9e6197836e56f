/*
 * Keeps one tracked snapshot per player and stamps each unbroken run of movement with a continuity
 * number from the caller's supplier. updateMovement and updateSneaking fold an incoming snapshot
 * into the tracked one, starting a new run on a world change or a position gap. baseline and
 * advance turn tracked snapshots into cursors at each player's current position, and forRuntime
 * later uses a cursor as the previous position while its continuity and world still match.
 */
package moe.torrolin.football

import java.util.UUID

internal object FootballPlayerSnapshotTimeline {
    fun updateMovement(
        current: FootballTrackedPlayerSnapshot?,
        update: FootballPlayerSnapshot,
        nextContinuity: () -> Long,
    ): FootballTrackedPlayerSnapshot {
        if (current == null) {
            return FootballTrackedPlayerSnapshot(update, nextContinuity())
        }

        // The update must start where the tracked snapshot ended; any gap, such as a jump
        // elsewhere, begins a new run.
        val continuous = current.snapshot.world == update.world && current.snapshot.current == update.previous
        if (!continuous) {
            return FootballTrackedPlayerSnapshot(update, nextContinuity())
        }

        // A stationary update keeps both stored positions and refreshes only the status fields.
        val preservedPrevious = if (update.previous == update.current) {
            current.snapshot.copy(
                playerName = update.playerName,
                sprinting = update.sprinting,
                sneaking = update.sneaking,
                gameMode = update.gameMode,
                updatedAtMillis = update.updatedAtMillis,
            )
        } else {
            // Moving keeps the run's earliest previous: tracked A→B plus update B→C gives A→C.
            update.copy(previous = current.snapshot.previous)
        }
        return FootballTrackedPlayerSnapshot(preservedPrevious, current.continuity)
    }

    fun updateSneaking(
        current: FootballTrackedPlayerSnapshot?,
        update: FootballPlayerSnapshot,
        nextContinuity: () -> Long,
    ): FootballTrackedPlayerSnapshot {
        if (current == null || current.snapshot.world != update.world) {
            return FootballTrackedPlayerSnapshot(update, nextContinuity())
        }
        // Positions, sprinting and continuity stay as they were; only name, sneaking, game mode
        // and time change.
        return current.copy(
            snapshot = current.snapshot.copy(
                playerName = update.playerName,
                sneaking = update.sneaking,
                gameMode = update.gameMode,
                updatedAtMillis = update.updatedAtMillis,
            ),
        )
    }

    fun forRuntime(
        tracked: FootballTrackedPlayerSnapshot,
        cursor: FootballPlayerMovementCursor?,
    ): FootballPlayerSnapshot {
        // A cursor from an older run or another world is ignored, falling back to the snapshot's
        // own previous.
        val cursorPosition =
            cursor
                ?.takeIf { it.continuity == tracked.continuity }
                ?.position
                ?.takeIf { it.world == tracked.snapshot.world }
        return tracked.snapshot.copy(previous = cursorPosition ?: tracked.snapshot.previous)
    }

    fun baseline(snapshots: Collection<FootballTrackedPlayerSnapshot>): Map<UUID, FootballPlayerMovementCursor> =
        snapshots.associate {
            it.snapshot.playerId to FootballPlayerMovementCursor(it.snapshot.current, it.continuity)
        }

    fun advance(
        current: Map<UUID, FootballPlayerMovementCursor>,
        snapshots: Collection<FootballTrackedPlayerSnapshot>,
        activePlayerIds: Set<UUID> = snapshots.mapTo(mutableSetOf()) { it.snapshot.playerId },
    ): Map<UUID, FootballPlayerMovementCursor> {
        // Cursors of players outside activePlayerIds are dropped; by default that means every
        // player without a snapshot in this call.
        val next = current.filterKeys(activePlayerIds::contains).toMutableMap()
        snapshots.forEach {
            next[it.snapshot.playerId] =
                FootballPlayerMovementCursor(it.snapshot.current, it.continuity)
        }
        return next
    }
}
