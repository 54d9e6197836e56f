package moe.torrolin.football

/**
 * The order is the creation order; step numbers and progress are taken from the ordinal.
 */
enum class FootballCreationStage {
    TOTAL_AREA,
    PLAY_AREA,
    RED_GOAL,
    BLUE_GOAL,
    BALL_SPAWN,
    REVIEW,
}
