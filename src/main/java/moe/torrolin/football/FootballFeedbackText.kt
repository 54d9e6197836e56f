/*
 * Renders the message with the renderer's configured method, then explicitly turns italics off.
 */
package moe.torrolin.football

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration

object FootballFeedbackText {
    fun deserialize(
        textRenderer: TextRenderer,
        message: String,
    ): Component {
        return textRenderer.configured(message).decoration(TextDecoration.ITALIC, false)
    }
}
