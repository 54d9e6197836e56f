package moe.torrolin.football

object FootballMatchGuiPolicy {
    // Slots after which the main view is not refreshed
    private val keepsSecondaryView = setOf(11, 12, 14, 15, 20, 40, 49)

    /**
     * Any slot not listed, including negative or out-of-range slots, refreshes the main view.
     */
    fun refreshMainAfter(slot: Int): Boolean = slot !in keepsSecondaryView
}
