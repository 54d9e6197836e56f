/*
 * Checks TextRenderer.configured through legacy serialization: a Literal replacement fills both
 * {name} and %name% as given, markers without a replacement stay, and & codes are parsed in a
 * Styled replacement and in the template.
 */
package moe.torrolin.football

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextRendererTest {
    private val renderer = TextRenderer()

    // Section codes show what was parsed: a literal '&' stays '&', a parsed one becomes '§'.
    private fun render(template: String, vararg replacements: Pair<String, TextReplacement>): String =
        LegacyComponentSerializer.legacySection().serialize(renderer.configured(template, mapOf(*replacements)))

    @Test
    fun `literal is inserted unparsed and unknown markers stay`() {
        // The inserted {name} is left as is, so substituted text is not scanned again for markers.
        assertEquals(
            "Hi &c{name} and &c{name}! {other} %other%",
            render("Hi {name} and %name%! {other} %other%", "name" to TextReplacement.Literal("&c{name}")),
        )
        assertEquals("Hi §aok", render("Hi {prefix}", "prefix" to TextReplacement.Styled("&aok")))
        assertEquals("§cHi {name}", render("&cHi {name}"))
    }
}
