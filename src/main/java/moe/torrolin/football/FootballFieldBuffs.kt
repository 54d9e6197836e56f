/*
 * Holds the per-field buff flags, all off by default; FootballField.toggle flips them.
 */
package moe.torrolin.football

data class FootballFieldBuffs(
    val blockBreakProtection: Boolean = false,
)
