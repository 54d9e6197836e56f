/*
 * Data types for a football match: phases, sides, team names and colours, rosters, per-player goal
 * and out counts, referee score adjustments, and the live snapshot and final result built from
 * them. All are immutable data classes. The stats type defaults every list to empty and every
 * count to zero, so a match with no recorded events can use its no-argument form. bukkitColor
 * turns a team colour into a fixed Bukkit colour.
 */
package moe.torrolin.football

import java.util.UUID
import org.bukkit.Color

/**
 * Each entry maps to a fixed RGB value, and WHITE reuses Bukkit's own constant.
 */
fun FootballMatchColor.bukkitColor(): Color = when (this) {
    FootballMatchColor.RED -> Color.fromRGB(0xFF, 0x55, 0x55)
    FootballMatchColor.BLUE -> Color.fromRGB(0x55, 0x55, 0xFF)
    FootballMatchColor.YELLOW -> Color.fromRGB(0xFF, 0xFF, 0x55)
    FootballMatchColor.GREEN -> Color.fromRGB(0x55, 0xFF, 0x55)
    FootballMatchColor.GOLD -> Color.fromRGB(0xFF, 0xAA, 0x00)
    FootballMatchColor.AQUA -> Color.fromRGB(0x55, 0xFF, 0xFF)
    FootballMatchColor.LIGHT_PURPLE -> Color.fromRGB(0xFF, 0x55, 0xFF)
    FootballMatchColor.WHITE -> Color.WHITE
    FootballMatchColor.GRAY -> Color.fromRGB(0xAA, 0xAA, 0xAA)
    FootballMatchColor.DARK_GRAY -> Color.fromRGB(0x55, 0x55, 0x55)
}

enum class FootballMatchPhase { PREPARING, COUNTDOWN, RUNNING, PAUSED, AWAITING_DECISION }

enum class FootballMatchSide { RED, BLUE }

data class FootballMatchTeam(val name: String, val color: FootballMatchColor)

data class FootballMatchPlayer(val playerId: UUID, val playerName: String)

data class FootballMatchPlayerCount(val playerId: UUID, val playerName: String, val count: Int)

data class FootballMatchRoster(
    val red: List<FootballMatchPlayer> = emptyList(),
    val blue: List<FootballMatchPlayer> = emptyList(),
) {
    /**
     * A player listed on both sides reports RED because red is checked first, and a player on
     * neither side gives null.
     */
    fun sideOf(playerId: UUID): FootballMatchSide? = when {
        red.any { it.playerId == playerId } -> FootballMatchSide.RED
        blue.any { it.playerId == playerId } -> FootballMatchSide.BLUE
        else -> null
    }
}

/**
 * One report line: an own goal is listed under the side it counted for, and an other goal was
 * scored by a player on neither roster.
 */
data class FootballMatchGoalLine(
    val player: FootballMatchPlayerCount,
    val ownGoal: Boolean = false,
    val otherGoal: Boolean = false,
)

/**
 * Records one referee change to a side's score along with the referee's name.
 */
data class FootballMatchScoreAdjustment(val side: FootballMatchSide, val delta: Int, val refereeName: String)

/**
 * Per-player lists carry a count for each player, while the unknown fields are bare totals with no
 * player attached.
 */
data class FootballMatchStatsSnapshot(
    val redGoals: List<FootballMatchPlayerCount> = emptyList(),
    val blueGoals: List<FootballMatchPlayerCount> = emptyList(),
    val redOtherGoals: List<FootballMatchPlayerCount> = emptyList(),
    val blueOtherGoals: List<FootballMatchPlayerCount> = emptyList(),
    val ownGoals: List<FootballMatchPlayerCount> = emptyList(),
    val unknownRedGoals: Int = 0,
    val unknownBlueGoals: Int = 0,
    val redOuts: List<FootballMatchPlayerCount> = emptyList(),
    val blueOuts: List<FootballMatchPlayerCount> = emptyList(),
    val otherOuts: List<FootballMatchPlayerCount> = emptyList(),
    val unknownOuts: Int = 0,
    val adjustments: List<FootballMatchScoreAdjustment> = emptyList(),
)

/**
 * decisionDisplaySeconds holds the countdown seconds left during COUNTDOWN and the decision
 * seconds left during AWAITING_DECISION. progress always stays in 0..1.
 */
data class FootballMatchSnapshot(
    val fieldId: FootballFieldId,
    val generation: Long,
    val phase: FootballMatchPhase,
    val progress: Float,
    val candidates: FootballMatchRoster,
    val roster: FootballMatchRoster,
    val redTeam: FootballMatchTeam,
    val blueTeam: FootballMatchTeam,
    val redScore: Int,
    val blueScore: Int,
    val remainingDisplaySeconds: Long,
    val decisionDisplaySeconds: Long,
    val stats: FootballMatchStatsSnapshot,
    val regulationSeconds: Long,
    val addedSeconds: Long,
)

/**
 * Final record of a match, holding the teams, scores, stats and roster of a snapshot plus the
 * played and scheduled durations.
 */
data class FootballMatchResult(
    val fieldId: FootballFieldId,
    val redTeam: FootballMatchTeam,
    val blueTeam: FootballMatchTeam,
    val redScore: Int,
    val blueScore: Int,
    val playedSeconds: Long,
    val scheduledTotalSeconds: Long,
    val regulationSeconds: Long,
    val addedSeconds: Long,
    val stats: FootballMatchStatsSnapshot,
    val roster: FootballMatchRoster,
)
