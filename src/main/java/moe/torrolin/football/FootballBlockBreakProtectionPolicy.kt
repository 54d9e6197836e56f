/*
 * A block point is protected when any enabled field with the block-break protection buff contains
 * it in its active area.
 */
package moe.torrolin.football

internal object FootballBlockBreakProtectionPolicy {
    fun isProtected(
        fields: Collection<FootballField>,
        target: FootballBlockPoint,
        activeAreaSettings: FootballActiveAreaSettings = FootballActiveAreaSettings()
    ) = fields.any { isProtected(it, target, activeAreaSettings) }

    /**
     * If the field is disabled or lacks the buff, the result is false before any area check.
     */
    fun isProtected(
        field: FootballField,
        target: FootballBlockPoint,
        activeAreaSettings: FootballActiveAreaSettings = FootballActiveAreaSettings()
    ) = field.enabled &&
        field.buffs.blockBreakProtection &&
        FootballActiveAreaPolicy.contains(field, target, activeAreaSettings)
}
