package moe.torrolin.football

import net.kyori.adventure.text.Component

/**
 * secondary is a transient message or the dash bar, or null when there is neither.
 */
internal data class FootballActionBarView(
    val primary: Component,
    val secondary: Component?,
)
