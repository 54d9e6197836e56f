package moe.torrolin.football

/**
 * Message keys of the goal title and subtitle.
 */
internal data class FootballGoalFeedbackKeys(
    val title: String,
    val subtitle: String,
)
