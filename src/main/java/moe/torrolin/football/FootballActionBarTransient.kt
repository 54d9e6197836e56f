package moe.torrolin.football

import net.kyori.adventure.text.Component

/**
 * expiresAtMillis is on the monotonic millisecond clock of System.nanoTime.
 */
data class FootballActionBarTransient(
    val epoch: Long,
    val expiresAtMillis: Long,
    val component: Component,
)
