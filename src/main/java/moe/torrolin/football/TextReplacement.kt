package moe.torrolin.football

import net.kyori.adventure.text.Component

/**
 * A value for one "{name}" or "%name%" marker of a configured text.
 */
sealed interface TextReplacement {
    /**
     * Inserted as plain text; '&' codes and markers inside it are never parsed.
     */
    data class Literal(val value: String) : TextReplacement

    /**
     * Parsed with the same '&' rules as the template, such as the message prefix.
     */
    data class Styled(val value: String) : TextReplacement

    /**
     * Inserted as it is.
     */
    data class ComponentValue(val component: Component) : TextReplacement
}
