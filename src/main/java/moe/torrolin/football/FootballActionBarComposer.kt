/*
 * Builds action-bar components: compose joins a view's primary part, a separator and an optional
 * secondary part, and dashBar draws a ten-segment charge bar; both clear italics on the joined
 * result.
 */
package moe.torrolin.football

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration

internal object FootballActionBarComposer {
    const val DASH_SEGMENTS = 10

    fun compose(view: FootballActionBarView, separator: Component): Component {
        // With no secondary part the primary comes back as it is, with neither the separator nor
        // the italic override.
        val secondary = view.secondary ?: return view.primary
        return Component.textOfChildren(view.primary, separator, secondary).decoration(TextDecoration.ITALIC, false)
    }

    /**
     * A full charge shows every segment as full; otherwise floor(progress × 10) segments are
     * filled, e.g. 0.5 gives 5 filled and 5 empty.
     */
    fun dashBar(progress: Double, filled: Component, full: Component, empty: Component): Component {
        val filledCount = (progress.coerceIn(0.0, 1.0) * DASH_SEGMENTS).toInt()
        return Component.textOfChildren(*Array(DASH_SEGMENTS) { segment ->
            when {
                progress >= 1.0 -> full
                segment < filledCount -> filled
                else -> empty
            }
        }).decoration(TextDecoration.ITALIC, false)
    }
}
