/*
 * Function object returning the module's current active-area settings on each call.
 */
package moe.torrolin.football

private class FootballModuleActiveAreaSettingsSource(
    private val receiver: FootballModule,
) : () -> FootballActiveAreaSettings {
    override fun invoke(): FootballActiveAreaSettings = receiver.currentActiveAreaSettings()
}
