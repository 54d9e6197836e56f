/*
 * Turns creation-session state and error codes into message keys and a one-based step number for
 * user feedback.
 */
package moe.torrolin.football

object FootballCreationFeedback {
    /**
     * The first stage in enum order is step 1.
     */
    fun step(stage: FootballCreationStage): Int = stage.ordinal + 1

    /**
     * Any stage other than REVIEW and BALL_SPAWN uses two points, so no point asks for the first,
     * one point asks for the second, and two ask for confirmation.
     */
    fun stateKey(session: FootballCreationSession): String = when (session.stage) {
        FootballCreationStage.REVIEW -> "stage_state_review"
        FootballCreationStage.BALL_SPAWN -> {
            if (session.ballSpawn == null) "stage_state_select" else "stage_state_confirm"
        }
        else -> when {
            session.second != null -> "stage_state_confirm"
            session.first != null -> "stage_state_second"
            else -> "stage_state_first"
        }
    }

    /**
     * BALL_SPAWN gives "stage_instruction_ball_spawn".
     */
    fun instructionKey(stage: FootballCreationStage): String {
        return "stage_instruction_${stage.name.lowercase()}"
    }

    private val knownErrors = setOf(
        "session-exists",
        "field-exists",
        "field-locked",
        "no-session",
        "stage-incomplete",
        "different-world",
        "play-height",
        "goal-height",
        "total-must-contain-play",
        "total-must-contain-goals",
        "total-must-contain-spawn",
        "spawn-outside-play",
        "spawn-inside-goal",
        "goals-overlap",
        "total-overlap",
        "field-not-found",
        "save-failed",
        "archive-failed",
        "invalid-cuboid",
        "invalid-ball-surface",
    )

    /**
     * Text after the first colon is dropped before lookup, so "field-exists:arena" gives
     * "error_field_exists", and any unlisted code gives "error_unknown".
     */
    fun errorKey(code: String): String {
        val normalized = code.substringBefore(':')
        return if (normalized in knownErrors) {
            "error_${normalized.replace('-', '_')}"
        } else {
            "error_unknown"
        }
    }
}
