/*
 * Picks the title and subtitle message keys for a goal. An own goal overrides the side; otherwise
 * the title names the scoring side and the subtitle is shared.
 */
package moe.torrolin.football

internal object FootballGoalFeedbackPolicy {
    fun keys(
        side: FootballScoringSide,
        ownGoal: Boolean,
    ): FootballGoalFeedbackKeys =
        if (ownGoal) {
            FootballGoalFeedbackKeys(
                "match_notice_own_goal_title",
                "match_notice_own_goal_subtitle",
            )
        } else if (side == FootballScoringSide.RED) {
            FootballGoalFeedbackKeys("ball_goal_title_red", "ball_goal_subtitle")
        } else {
            FootballGoalFeedbackKeys("ball_goal_title_blue", "ball_goal_subtitle")
        }
}
