/*
 * Decides whether the match GUI's main view is redrawn after a click: every slot triggers a redraw
 * except the listed ones.
 */
package moe.torrolin.football

object FootballMatchGuiPolicy {
    // Slots after which the main view is not refreshed
    private val keepsSecondaryView = setOf(
        FootballMatchGui.SLOT_RED_NAME,
        FootballMatchGui.SLOT_DURATION,
        FootballMatchGui.SLOT_ADDED_TIME,
        FootballMatchGui.SLOT_BLUE_NAME,
        FootballMatchGui.SLOT_REPORT,
        FootballMatchGui.SLOT_BROADCAST,
        FootballMatchGui.SLOT_CLOSE,
    )

    fun refreshMainAfter(slot: Int): Boolean = slot !in keepsSecondaryView
}
