/*
 * Per-field toggles for three effects, plus an enum naming the same three.
 */
package moe.torrolin.football

/**
 * All effects default to off.
 */
data class FootballEffects(
    val saturation: Boolean = false,
    val weakness: Boolean = false,
    val blindness: Boolean = false,
)

enum class FootballEffect {
    SATURATION,
    WEAKNESS,
    BLINDNESS,
}
