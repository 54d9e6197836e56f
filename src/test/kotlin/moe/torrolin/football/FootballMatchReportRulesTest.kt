/*
 * Checks FootballMatchReportRules.goalLines, which builds one side's goal lines from the match
 * stats and roster. For red, adam's other goal, Bob's own goal from the blue roster and zed's goal
 * are listed in name order, ignoring case. dora's own goal, by a red player, goes to blue. eve is
 * on neither roster and is listed for neither side.
 */
package moe.torrolin.football

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballMatchReportRulesTest {
    @Test
    fun `a side lists its goals, the other side's own goals and its other goals, by name ignoring case`() {
        fun count(name: String) = FootballMatchPlayerCount(UUID.randomUUID(), name, 1)
        val zed = count("zed")
        val bob = count("Bob")
        val adam = count("adam")
        val dora = count("dora")
        val eve = count("Eve")
        val roster = FootballMatchRoster(
            red = listOf(FootballMatchPlayer(zed.playerId, "zed"), FootballMatchPlayer(dora.playerId, "dora")),
            blue = listOf(FootballMatchPlayer(bob.playerId, "Bob")),
        )
        val stats = FootballMatchStatsSnapshot(redGoals = listOf(zed), redOtherGoals = listOf(adam), ownGoals = listOf(bob, dora, eve))
        assertEquals(
            listOf(FootballMatchGoalLine(adam, otherGoal = true), FootballMatchGoalLine(bob, ownGoal = true), FootballMatchGoalLine(zed)),
            FootballMatchReportRules.goalLines(FootballMatchSide.RED, stats, roster),
        )
        assertEquals(listOf(FootballMatchGoalLine(dora, ownGoal = true)), FootballMatchReportRules.goalLines(FootballMatchSide.BLUE, stats, roster))
    }
}
