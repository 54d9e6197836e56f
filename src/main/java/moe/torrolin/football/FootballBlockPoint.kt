/*
 * Holds a block position as a world name plus integer coordinates, built from a Bukkit location.
 */
package moe.torrolin.football

import org.bukkit.Location

data class FootballBlockPoint(
    val world: String,
    val x: Int,
    val y: Int,
    val z: Int,
) {
    companion object {
        /**
         * The block coordinates are floored, so x -0.5 becomes block -1.
         */
        fun from(location: Location): FootballBlockPoint =
            FootballBlockPoint(location.world.name, location.blockX, location.blockY, location.blockZ)
    }
}
