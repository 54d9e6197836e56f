/*
 * Keeps only the enabled fields that switch on saturation, weakness or blindness.
 */
package moe.torrolin.football

object FootballEffectRefreshPlan {
    fun activeFields(fields: Collection<FootballField>): List<FootballField> {
        return fields.filter { field ->
            field.enabled &&
                (field.effects.saturation || field.effects.weakness || field.effects.blindness)
        }
    }
}
