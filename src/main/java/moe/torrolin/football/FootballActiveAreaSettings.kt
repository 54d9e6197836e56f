/*
 * Holds how many blocks past the play area the active area reaches.
 */
package moe.torrolin.football

data class FootballActiveAreaSettings(
    val horizontalMargin: Int = FootballActiveAreaConfigRules.DEFAULT_HORIZONTAL_MARGIN,
)
