package moe.torrolin.football

/**
 * Accepts 1 to 16 ASCII letters, digits or underscores, such as "Yui_01".
 */
private val FOOTBALL_PLAYER_NAME_PATTERN = Regex("[A-Za-z0-9_]{1,16}")
