package moe.torrolin.football

import java.util.UUID
import org.bukkit.GameMode

/**
 * One player's state, taken on the player's own thread during a candidate collection round.
 */
data class FootballReadyPlayerSample(
    val playerId: UUID,
    val playerName: String,
    val world: String,
    val location: FootballLocation,
    val gameMode: GameMode,
    val flying: Boolean,
    val gliding: Boolean,
    val swimming: Boolean,
    val insideVehicle: Boolean,
)
