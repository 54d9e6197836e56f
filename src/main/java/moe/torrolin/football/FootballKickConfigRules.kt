/*
 * Cleans up kick config. Non-finite impulses fall back to the default and finite ones are clamped
 * to 0..maximum. A blank, unknown or unusable item name falls back to BRUSH.
 */
package moe.torrolin.football

import org.bukkit.Material

internal object FootballKickConfigRules {
    fun impulse(value: Double, default: Double, maximum: Double): Double =
        if (value.isFinite()) value.coerceIn(0.0, maximum) else default

    fun requiredItem(raw: String?, usableItem: (Material) -> Boolean): Material =
        raw
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let(Material::matchMaterial)
            ?.takeIf(usableItem)
            ?: Material.BRUSH
}
