/*
 * Colors a player's name in out-of-play feedback by the player's match team. It looks up the side
 * in the match roster, maps that team's color to an Adventure NamedTextColor, and prefixes the
 * name with the matching legacy § color code.
 */
package moe.torrolin.football

import java.util.UUID
import net.kyori.adventure.text.format.NamedTextColor

object FootballOutFeedbackPolicy {
    /**
     * Returns null for a null id, a null snapshot, or a player who is on neither roster side.
     */
    fun playerColor(snapshot: FootballMatchSnapshot?, playerId: UUID?): NamedTextColor? {
        if (playerId == null) return null
        return when (snapshot?.roster?.sideOf(playerId)) {
            null -> null
            FootballMatchSide.RED -> snapshot.redTeam.color.namedTextColor()
            FootballMatchSide.BLUE -> snapshot.blueTeam.color.namedTextColor()
        }
    }

    /**
     * Example: RED and "ab" give "§cab". A null color leaves the name unchanged.
     */
    fun coloredPlayerName(playerName: String, color: NamedTextColor?): String =
        if (color != null) "§${color.legacyCode()}$playerName" else playerName

    /**
     * Any color not listed here falls back to 'f', white.
     */
    private fun NamedTextColor.legacyCode(): Char = when (this) {
        NamedTextColor.DARK_GRAY -> '8'
        NamedTextColor.GRAY -> '7'
        NamedTextColor.WHITE -> 'f'
        NamedTextColor.RED -> 'c'
        NamedTextColor.GOLD -> '6'
        NamedTextColor.YELLOW -> 'e'
        NamedTextColor.GREEN -> 'a'
        NamedTextColor.AQUA -> 'b'
        NamedTextColor.BLUE -> '9'
        NamedTextColor.LIGHT_PURPLE -> 'd'
        else -> 'f'
    }

    private fun FootballMatchColor.namedTextColor(): NamedTextColor = when (this) {
        FootballMatchColor.RED -> NamedTextColor.RED
        FootballMatchColor.BLUE -> NamedTextColor.BLUE
        FootballMatchColor.YELLOW -> NamedTextColor.YELLOW
        FootballMatchColor.GREEN -> NamedTextColor.GREEN
        FootballMatchColor.GOLD -> NamedTextColor.GOLD
        FootballMatchColor.AQUA -> NamedTextColor.AQUA
        FootballMatchColor.LIGHT_PURPLE -> NamedTextColor.LIGHT_PURPLE
        FootballMatchColor.WHITE -> NamedTextColor.WHITE
        FootballMatchColor.GRAY -> NamedTextColor.GRAY
        FootballMatchColor.DARK_GRAY -> NamedTextColor.DARK_GRAY
    }
}
