/*
 * Builds a ball-skin override only from a trimmed player name of 1 to 16 letters, digits or
 * underscores, plus a texture URL that passes normalizeTextureUrl; if either check fails, the
 * result is null.
 */
package moe.torrolin.football

import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * 只接受 textures.minecraft.net 的贴图路径，并统一以 https 重新序列化。
 */
internal object FootballFieldSkinRules {
    private const val TEXTURE_HOST = "textures.minecraft.net"
    private val playerNamePattern =
        Regex("[A-Za-z0-9_]{1,16}")

    fun create(
        playerId: UUID,
        playerName: String?,
        textureUrl: String?,
    ): FootballFieldSkinOverride? {
        val normalizedName =
            playerName
                ?.trim()
                ?.takeIf(playerNamePattern::matches)
                ?: return null
        val normalizedUrl =
            normalizeTextureUrl(textureUrl)
                ?: return null
        return FootballFieldSkinOverride(
            playerId = playerId,
            playerName = normalizedName,
            textureUrl = normalizedUrl,
        )
    }

    fun normalizeTextureUrl(raw: String?): String? =
        runCatching {
            // Null or blank input returns null directly; every other rejection, including a
            // URISyntaxException or a failed require, becomes null through getOrNull.
            val candidate = raw?.trim()?.takeIf(String::isNotEmpty)
                ?: return null
            val uri = URI(candidate)
            require(uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https"))
            // A URI without a host yields a null host here, which fails the comparison.
            require(uri.host.equals(TEXTURE_HOST, ignoreCase = true))
            require(uri.userInfo == null && uri.query == null && uri.fragment == null)
            // Length over 9 demands at least one character after the nine-character /texture/
            // prefix, so /texture/abc passes but /texture/ fails.
            require(uri.path.startsWith("/texture/") && uri.path.length > 9)
            URI(
                "https",
                null,
                TEXTURE_HOST,
                -1,
                uri.path,
                null,
                null,
            ).toString()
        }.getOrNull()
}
