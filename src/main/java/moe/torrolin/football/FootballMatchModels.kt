package moe.torrolin.football

import org.bukkit.Color

/**
 * This when is exhaustive over the enum, so a new color must be mapped here before the code
 * compiles.
 */
fun FootballMatchColor.bukkitColor(): Color = when (this) {
    FootballMatchColor.RED -> Color.fromRGB(0xFF, 0x55, 0x55)
    FootballMatchColor.BLUE -> Color.fromRGB(0x55, 0x55, 0xFF)
    FootballMatchColor.YELLOW -> Color.fromRGB(0xFF, 0xFF, 0x55)
    FootballMatchColor.GREEN -> Color.fromRGB(0x55, 0xFF, 0x55)
    FootballMatchColor.GOLD -> Color.fromRGB(0xFF, 0xAA, 0x00)
    FootballMatchColor.AQUA -> Color.fromRGB(0x55, 0xFF, 0xFF)
    FootballMatchColor.LIGHT_PURPLE -> Color.fromRGB(0xFF, 0x55, 0xFF)
    FootballMatchColor.WHITE -> Color.WHITE
    FootballMatchColor.GRAY -> Color.fromRGB(0xAA, 0xAA, 0xAA)
    FootballMatchColor.DARK_GRAY -> Color.fromRGB(0x55, 0x55, 0x55)
}
