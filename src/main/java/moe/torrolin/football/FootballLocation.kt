package moe.torrolin.football

import org.bukkit.Location

/**
 * A world name with a double position. Non-finite values stay representable, so the validator
 * can report them.
 */
data class FootballLocation(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
) {
    fun isFinite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()

    companion object {
        fun from(location: Location): FootballLocation = FootballLocation(location.world.name, location.x, location.y, location.z)
    }
}
