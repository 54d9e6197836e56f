/*
 * Function object forwarding a field id and its failure to the module's reconciliation recovery.
 */
package moe.torrolin.football

private class FootballModuleReconciliationRecovery(
    private val receiver: FootballModule,
) : (FootballFieldId, Throwable) -> Unit {
    override fun invoke(key: FootballFieldId, error: Throwable) {
        receiver.recoverBallFieldReconciliation(key, error)
    }
}
