package moe.torrolin.football

import org.bukkit.GameMode

object FootballBallInteraction {
    /**
     * A spectator never plays the ball. An open-world ball may be played anywhere; a field ball
     * only on an enabled field from inside its play area, or its total area when allowTotalArea.
     */
    fun eligible(
        field: FootballField,
        location: FootballLocation,
        gameMode: GameMode,
        allowTotalArea: Boolean,
        scope: FootballInteractionScope,
    ): Boolean = gameMode != GameMode.SPECTATOR && when (scope) {
        FootballInteractionScope.OPEN_WORLD -> true
        FootballInteractionScope.FIELD ->
            field.enabled && (if (allowTotalArea) field.totalArea else field.playArea).contains(location)
    }
}
