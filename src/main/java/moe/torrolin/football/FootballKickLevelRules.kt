/*
 * Hotbar slot 1 selects level two and every other slot selects level one.
 */
package moe.torrolin.football

object FootballKickLevelRules {
    fun select(hotbarSlot: Int): FootballKickLevel =
        if (hotbarSlot == 1) FootballKickLevel.TWO else FootballKickLevel.ONE
}
