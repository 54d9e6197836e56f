/*
 * Computes a 0-to-1 progress fraction for a creation session from its stage and the points already
 * chosen.
 */
package moe.torrolin.football

object FootballCreationProgress {
    fun value(session: FootballCreationSession): Float {
        // Each stage ordinal adds one fifth, so ordinal 2 with only a first point gives 0.4 + 0.08
        // = 0.48, and REVIEW's added 1 is clamped to 1.
        val base = session.stage.ordinal * (1f / 5f)
        val sub = if (session.stage == FootballCreationStage.REVIEW) {
            1f
        } else if (session.stage == FootballCreationStage.BALL_SPAWN) {
            if (session.ballSpawn == null) 0f else 0.15f
        } else {
            when {
                session.second != null -> 0.15f
                session.first != null -> 0.08f
                else -> 0f
            }
        }
        return (base + sub).coerceIn(0f, 1f)
    }
}
