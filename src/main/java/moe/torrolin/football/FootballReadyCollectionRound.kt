/*
 * Holds the samples gathered in one ready-check collection pass for a field.
 */
package moe.torrolin.football

import java.util.UUID

internal data class FootballReadyCollectionRound(
    val fieldId: FootballFieldId,
    val fieldRevision: Int,
    val matchGeneration: Long,
    val collectionToken: Long,
    val expectedPlayerIds: Set<UUID>,
    val samples: List<FootballReadyPlayerSample>,
) {
    /**
     * Extra ids block completion; duplicate samples of one player count once.
     */
    val complete: Boolean
        get() = samples.mapTo(mutableSetOf(), FootballReadyPlayerSample::playerId) == expectedPlayerIds
}
