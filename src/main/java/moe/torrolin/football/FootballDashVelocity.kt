package moe.torrolin.football

import org.bukkit.util.Vector

/**
 * velocity is the one to apply; only a SUCCESS result changes it.
 */
data class FootballDashVelocity(
    val result: FootballDashVelocityResult,
    val velocity: Vector,
)
