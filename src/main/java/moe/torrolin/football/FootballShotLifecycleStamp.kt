/*
 * Immutable stamp that ties a shot to a service generation, field, ball generation and hitbox.
 * Data-class equality compares all four.
 */
package moe.torrolin.football

import java.util.UUID

data class FootballShotLifecycleStamp private constructor(
    val serviceGeneration: Long,
    val fieldId: FootballFieldId,
    val ballGeneration: Long,
    val hitboxId: UUID,
) {
    companion object {
        /**
         * This is the only way to build a stamp, because the constructor is private.
         */
        fun of(
            serviceGeneration: Long,
            fieldId: FootballFieldId,
            ballGeneration: Long,
            hitboxId: UUID,
        ): FootballShotLifecycleStamp = FootballShotLifecycleStamp(serviceGeneration, fieldId, ballGeneration, hitboxId)
    }
}
