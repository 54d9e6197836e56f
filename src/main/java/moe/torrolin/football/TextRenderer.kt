package moe.torrolin.football

import java.util.regex.Pattern
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextReplacementConfig
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

/**
 * Turns a messages.yml text with '&' colour codes into a component. All markers are filled in one
 * pass, so an inserted value is never searched for markers again, and an inserted value takes the
 * colour around its marker. A marker with no replacement stays in the text.
 */
class TextRenderer {
    fun configured(template: String, replacements: Map<String, TextReplacement> = emptyMap()): Component {
        val component = parse(template)
        if (replacements.isEmpty()) return component
        val names = replacements.keys.joinToString("|") { Pattern.quote(it) }
        return component.replaceText(
            TextReplacementConfig.builder()
                .match("\\{($names)\\}|%($names)%")
                .replacement { match, _ ->
                    when (val value = replacements.getValue(match.group(1) ?: match.group(2))) {
                        is TextReplacement.Literal -> Component.text(value.value)
                        is TextReplacement.Styled -> parse(value.value)
                        is TextReplacement.ComponentValue -> value.component
                    }
                }
                .build()
        )
    }

    // Texts already read through FootballMessages.string carry '§' codes instead of '&'; both are
    // read the same way.
    private fun parse(text: String): Component =
        LegacyComponentSerializer.legacyAmpersand().deserialize(
            text.replace(LegacyComponentSerializer.SECTION_CHAR, LegacyComponentSerializer.AMPERSAND_CHAR)
        )
}
