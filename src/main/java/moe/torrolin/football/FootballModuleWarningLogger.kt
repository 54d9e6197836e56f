/*
 * Function object passing each message to the module's warning logger.
 */
package moe.torrolin.football

private class FootballModuleWarningLogger(
    private val receiver: FootballModule,
) : (String) -> Unit {
    override fun invoke(message: String) {
        receiver.logWarning(message)
    }
}
