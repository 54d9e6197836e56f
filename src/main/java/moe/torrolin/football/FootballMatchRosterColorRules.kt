/*
 * Picks a player's display colour from the snapshot whose field matches, using their team's colour
 * by roster side.
 */
package moe.torrolin.football

import org.bukkit.Color
import java.util.UUID

internal object FootballMatchRosterColorRules {
    fun color(
        snapshots: Collection<FootballMatchSnapshot>,
        fieldId: FootballFieldId?,
        playerId: UUID
    ): Color =
        fieldId?.let { id -> snapshots.firstOrNull { it.fieldId == id } }?.let { snapshot ->
            when (snapshot.roster.sideOf(playerId)) {
                FootballMatchSide.RED -> snapshot.redTeam.color.bukkitColor()
                FootballMatchSide.BLUE -> snapshot.blueTeam.color.bukkitColor()
                // Players not on that roster get white, as do a null fieldId or a field with no
                // snapshot.
                null -> Color.WHITE
            }
        } ?: Color.WHITE
}
