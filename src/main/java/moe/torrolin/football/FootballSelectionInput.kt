/*
 * Confirms a selection only when a session exists and a sneaking player right-clicks a block or
 * air.
 */
package moe.torrolin.football

import org.bukkit.event.block.Action

internal object FootballSelectionInput {
    fun shouldConfirm(action: Action, sneaking: Boolean, hasSession: Boolean): Boolean =
        hasSession &&
            sneaking &&
            action in arrayOf(Action.RIGHT_CLICK_BLOCK, Action.RIGHT_CLICK_AIR)
}
