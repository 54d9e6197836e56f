package moe.torrolin.football

import java.util.UUID

/**
 * Built through FootballFieldSkinRules.create, which normalises the name and texture URL.
 */
data class FootballFieldSkinOverride(
    val playerId: UUID,
    val playerName: String,
    val textureUrl: String,
)
