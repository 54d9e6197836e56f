/*
 * Function object forwarding each field id and optional field to ball reconciliation.
 */
package moe.torrolin.football

private class FootballModuleBallFieldReconciler(
    private val receiver: FootballModule,
) : (FootballFieldId, FootballField?) -> Unit {
    override fun invoke(key: FootballFieldId, field: FootballField?) {
        receiver.reconcileBallField(key, field)
    }
}
