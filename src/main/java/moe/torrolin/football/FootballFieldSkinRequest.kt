/*
 * Ticket for one skin check, identified by field, creator and generation together.
 */
package moe.torrolin.football

import java.util.UUID

internal data class FootballFieldSkinRequest(
    val fieldId: FootballFieldId,
    val creatorId: UUID,
    val generation: Long,
)
