/*
 * This is an immutable record of one player's click action on a field runtime at a player tick,
 * and data-class equality makes identical claims duplicates.
 */
package moe.torrolin.football

import java.util.UUID

data class FootballClickClaim(
    val playerId: UUID,
    val runtimeId: FootballFieldId,
    val generation: Long,
    val action: FootballClickActionFamily,
    val playerTick: Int,
)
