/*
 * Decides who may receive football effects: only survival players on an enabled field, inside its
 * active area per FootballActiveAreaPolicy. It also fixes the duration and refresh intervals in
 * ticks.
 */
package moe.torrolin.football

object FootballEffectPolicy {
    const val DURATION_TICKS = 200
    const val REFRESH_TICKS = 80L

    fun eligible(
        field: FootballField,
        location: FootballLocation,
        survival: Boolean,
        activeAreaSettings: FootballActiveAreaSettings = FootballActiveAreaSettings()
    ): Boolean {
        if (!field.enabled || !survival) {
            return false
        }
        return FootballActiveAreaPolicy.contains(field, location, activeAreaSettings)
    }
}
