package moe.torrolin.football

import java.util.UUID
import org.bukkit.GameMode

/**
 * One player event's view of a player: previous to current is the movement it reported (the same
 * point for a teleport or join). updatedAtMillis is wall-clock time.
 */
data class FootballPlayerSnapshot(
    val playerId: UUID,
    val playerName: String,
    val world: String,
    val previous: FootballLocation,
    val current: FootballLocation,
    val sprinting: Boolean,
    val sneaking: Boolean,
    val gameMode: GameMode,
    val updatedAtMillis: Long,
)

/** A tracked snapshot; continuity changes whenever the player's movement stops being continuous. */
data class FootballTrackedPlayerSnapshot(
    val snapshot: FootballPlayerSnapshot,
    val continuity: Long,
)

/** Where one runtime last saw a player, within one continuity. */
data class FootballPlayerMovementCursor(
    val position: FootballLocation,
    val continuity: Long,
)
