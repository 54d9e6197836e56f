/*
 * Builds one side's goal lines for a match report: its regular goals, the opponent's own goals and
 * its other goals, merged and sorted case-insensitively by player name, then id.
 */
package moe.torrolin.football

internal object FootballMatchReportRules {
    fun goalLines(
        side: FootballMatchSide,
        stats: FootballMatchStatsSnapshot,
        roster: FootballMatchRoster
    ): List<FootballMatchGoalLine> {
        val normalGoals = if (side == FootballMatchSide.RED) stats.redGoals else stats.blueGoals
        // Own goals are filtered by the scorer's roster side, so a scorer missing from the roster
        // gets no line.
        val defendingSide = if (side == FootballMatchSide.RED) FootballMatchSide.BLUE else FootballMatchSide.RED
        val otherGoals = if (side == FootballMatchSide.RED) stats.redOtherGoals else stats.blueOtherGoals
        // Own goals scored by the defending side count for this side.
        return (normalGoals.map { FootballMatchGoalLine(it) } +
            stats.ownGoals.filter { roster.sideOf(it.playerId) == defendingSide }
                .map { FootballMatchGoalLine(it, true) } +
            otherGoals.map { FootballMatchGoalLine(it, otherGoal = true) })
            .sortedWith(compareBy<FootballMatchGoalLine> { it.player.playerName.lowercase() }
                .thenBy { it.player.playerId })
    }
}
