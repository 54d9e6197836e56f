/*
 * Checks that dashBar draws ten segments filled by rounding progress down, so 0.5 fills five and
 * 0.999 nine, and that only 1.0 swaps every segment for the full-charge symbol.
 */
package moe.torrolin.football

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FootballActionBarComposerTest {
    /**
     * Turns the bar into legacy text, so the filled "#", full "*" and empty "-" can be compared as
     * a string.
     */
    private fun bar(progress: Double): String = LegacyComponentSerializer.legacySection().serialize(
        FootballActionBarComposer.dashBar(progress, Component.text("#"), Component.text("*"), Component.text("-"))
    )

    @Test
    fun `dash bar fills ten segments and shows a full charge apart`() {
        assertEquals("----------", bar(0.0))
        assertEquals("#####-----", bar(0.5))
        assertEquals("#########-", bar(0.999))
        assertEquals("**********", bar(1.0))
    }
}
