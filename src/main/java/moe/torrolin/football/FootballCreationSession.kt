package moe.torrolin.football

import java.util.UUID

/**
 * Immutable: every transition returns a new session. first and second are the pending corners of
 * the current area stage; confirmed areas and the spawn stay through back(). touchedAt (epoch
 * millis) is refreshed by every transition.
 */
data class FootballCreationSession(
    val playerId: UUID,
    val fieldId: FootballFieldId,
    val stage: FootballCreationStage = FootballCreationStage.TOTAL_AREA,
    val first: FootballBlockPoint? = null,
    val second: FootballBlockPoint? = null,
    val totalArea: FootballCuboid? = null,
    val playArea: FootballCuboid? = null,
    val redGoal: FootballCuboid? = null,
    val blueGoal: FootballCuboid? = null,
    val ballSpawn: FootballLocation? = null,
    val touchedAt: Long = System.currentTimeMillis(),
) {
    /**
     * A primary (left) click sets the first corner, any other the second. Outside the area stages
     * only touchedAt changes.
     */
    fun select(point: FootballBlockPoint, primary: Boolean): FootballCreationSession = when {
        stage >= FootballCreationStage.BALL_SPAWN -> copy(touchedAt = System.currentTimeMillis())
        primary -> copy(first = point, touchedAt = System.currentTimeMillis())
        else -> copy(second = point, touchedAt = System.currentTimeMillis())
    }

    fun selectSpawn(spawn: FootballLocation): FootballCreationSession =
        if (stage == FootballCreationStage.BALL_SPAWN) copy(ballSpawn = spawn, touchedAt = System.currentTimeMillis()) else this

    /**
     * The codes that block confirming the current stage; empty means it may be confirmed. Like
     * FootballFieldValidator, every check runs. BALL_SPAWN and REVIEW run the validator on the
     * whole field, so a stage redone after back() is checked again.
     */
    fun confirmationErrors(): List<String> {
        if (stage >= FootballCreationStage.BALL_SPAWN) {
            return completeField()?.let { FootballFieldValidator.validate(it).errors } ?: listOf("stage-incomplete")
        }
        val area = pendingArea() ?: return listOf(if (first != null && second != null) "invalid-cuboid" else "stage-incomplete")
        val total = totalArea.takeIf { stage != FootballCreationStage.TOTAL_AREA } ?: return emptyList()
        val play = stage == FootballCreationStage.PLAY_AREA
        return buildList {
            if (area.world != total.world) add("different-world")
            if (!total.contains(area)) add(if (play) "total-must-contain-play" else "total-must-contain-goals")
            if (play && area.height < 4) add("play-height")
            if (!play && area.height < 2) add("goal-height")
            if (stage == FootballCreationStage.BLUE_GOAL && redGoal?.overlapsVolume(area) == true) add("goals-overlap")
        }
    }

    /**
     * Stores the pending area (or checks the spawn) and moves to the next stage. Null when the
     * stage is incomplete, and always in REVIEW.
     */
    fun advance(): FootballCreationSession? {
        val area = pendingArea()
        val stored = when (stage) {
            FootballCreationStage.TOTAL_AREA -> area?.let { copy(totalArea = it) }
            FootballCreationStage.PLAY_AREA -> area?.let { copy(playArea = it) }
            FootballCreationStage.RED_GOAL -> area?.let { copy(redGoal = it) }
            FootballCreationStage.BLUE_GOAL -> area?.let { copy(blueGoal = it) }
            FootballCreationStage.BALL_SPAWN -> takeIf { ballSpawn != null }
            FootballCreationStage.REVIEW -> null
        } ?: return null
        return stored.copy(
            stage = FootballCreationStage.entries[stage.ordinal + 1],
            first = null,
            second = null,
            touchedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Returns to the previous stage (TOTAL_AREA stays) and drops the pending corners.
     */
    fun back(): FootballCreationSession = copy(
        stage = FootballCreationStage.entries[(stage.ordinal - 1).coerceAtLeast(0)],
        first = null,
        second = null,
        touchedAt = System.currentTimeMillis(),
    )

    /**
     * A created field starts enabled, with default effects and buffs and no ball skin.
     */
    fun completeField(): FootballField? = FootballField(
        id = fieldId,
        enabled = true,
        totalArea = totalArea ?: return null,
        playArea = playArea ?: return null,
        redGoal = redGoal ?: return null,
        blueGoal = blueGoal ?: return null,
        ballSpawn = ballSpawn ?: return null,
    )

    /**
     * With no new corner, a stage confirmed before keeps its stored area; one corner alone gives
     * null.
     */
    private fun pendingArea(): FootballCuboid? {
        if (first == null && second == null) {
            return when (stage) {
                FootballCreationStage.TOTAL_AREA -> totalArea
                FootballCreationStage.PLAY_AREA -> playArea
                FootballCreationStage.RED_GOAL -> redGoal
                FootballCreationStage.BLUE_GOAL -> blueGoal
                else -> null
            }
        }
        return if (first != null && second != null) FootballCuboid.from(first, second) else null
    }
}
