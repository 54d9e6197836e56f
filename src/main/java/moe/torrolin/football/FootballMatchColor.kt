/*
 * Team colours paired with their lowercase configuration names. parse matches a name ignoring case
 * and returns null for an unknown name.
 */
package moe.torrolin.football

enum class FootballMatchColor(val configName: String) {
    RED("red"),
    BLUE("blue"),
    YELLOW("yellow"),
    GREEN("green"),
    GOLD("gold"),
    AQUA("aqua"),
    LIGHT_PURPLE("light_purple"),
    WHITE("white"),
    GRAY("gray"),
    DARK_GRAY("dark_gray");

    companion object {
        fun parse(raw: String): FootballMatchColor? = entries.firstOrNull { it.configName.equals(raw, ignoreCase = true) }
    }
}
