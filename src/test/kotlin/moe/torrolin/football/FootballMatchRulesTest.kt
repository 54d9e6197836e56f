/*
 * Checks validAddedTime against one settings value. A single addition must lie within 60..1800
 * seconds, and that addition plus the time already added may not pass 3600.
 */
package moe.torrolin.football

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballMatchRulesTest {
    @Test
    fun `added time keeps each addition within bounds and the running total under the cap`() {
        val settings = FootballMatchSettings(minAddedSeconds = 60L, maxAddedSeconds = 1_800L, maxTotalAddedSeconds = 3_600L)
        assertTrue(FootballMatchRules.validAddedTime(60L, 0L, settings))
        // 59 is one second under the minimum addition.
        assertFalse(FootballMatchRules.validAddedTime(59L, 0L, settings))
        assertFalse(FootballMatchRules.validAddedTime(1_801L, 0L, settings))
        // 1800 + 1800 = 3600 meets the cap exactly and is still accepted.
        assertTrue(FootballMatchRules.validAddedTime(1_800L, 1_800L, settings))
        assertTrue(FootballMatchRules.validAddedTime(60L, 3_540L, settings))
        // 60 + 3541 = 3601 is one second over the cap, so it is refused.
        assertFalse(FootballMatchRules.validAddedTime(60L, 3_541L, settings))
    }
}
