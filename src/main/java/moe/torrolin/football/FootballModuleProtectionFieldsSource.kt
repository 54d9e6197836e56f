/*
 * Function object returning the module's current protection fields on each call.
 */
package moe.torrolin.football

private class FootballModuleProtectionFieldsSource(
    private val receiver: FootballModule,
) : () -> Collection<FootballField> {
    override fun invoke(): Collection<FootballField> = receiver.currentProtectionFields()
}
