package moe.torrolin.football

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.profile.PlayerProfile

class FootballModule {
    companion object

    private lateinit var ballService: FootballBallLifecycleService
    private lateinit var fieldMutations: FootballFieldMutationCoordinator
    private val fieldSkinRequests = FootballFieldSkinRequests()

    private fun commitFieldSkin(
        player: Player,
        request: FootballFieldSkinRequest,
        override: FootballFieldSkinOverride?,
        requestedPlayer: String?
    ) {
        // Online state and permission are checked again at commit time, and a failed check still
        // completes the request so it does not stay pending.
        if (!player.isOnline || !player.hasPermission("yuifootball.admin")) {
            fieldSkinRequests.complete(request)
            return
        }
        // A null result means a newer request replaced this one; its outcome is dropped without
        // messaging or completing it here.
        val result = fieldSkinRequests.withCurrent(request) {
            fieldMutations.update(request.fieldId) { it.copy(skinOverride = override) }
        } ?: return
        // If the request was already completed elsewhere, the field is updated but the player is
        // not told.
        if (!fieldSkinRequests.complete(request)) return
        if (result.isSuccess) {
            if (override == null) {
                sendLiteralMsg(player, "skin_reset_success", "id" to request.fieldId.value)
            } else {
                sendLiteralMsg(
                    player,
                    "skin_set_success",
                    "id" to request.fieldId.value,
                    "player" to override.playerName
                )
            }
        } else {
            sendLiteralMsg(
                player,
                "skin_save_failed",
                "id" to request.fieldId.value,
                "player" to (requestedPlayer ?: "reset")
            )
        }
    }

    private fun failFieldSkinRequest(player: Player, request: FootballFieldSkinRequest, requestedPlayer: String) {
        if (fieldSkinRequests.complete(request)) {
            sendLiteralMsg(player, "skin_lookup_failed", "player" to requestedPlayer)
        }
    }

    private fun fieldSkinOverride(profile: PlayerProfile, fallbackName: String): FootballFieldSkinOverride? {
        // A profile without a unique id cannot produce an override.
        val playerId = profile.uniqueId ?: return null
        return FootballFieldSkinRules.create(
            playerId,
            profile.name ?: fallbackName.takeIf {
                FOOTBALL_PLAYER_NAME_PATTERN.matches(it)
            },
            profile.textures.skin?.toString()
        )
    }

    @Volatile
    private var ballSettings = FootballBallSettings()

    fun spawnTemporaryBall(player: Player, rawSkinPlayerId: String? = null) {
        // If the ball service is not initialized yet, the player gets the unavailable message.
        if (!::ballService.isInitialized) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to temporaryBallSeconds()
            )
            return
        }
        val creatorId = player.uniqueId
        val claim = ballService.claimTemporaryBallCreate(creatorId)
        if (claim == null) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to temporaryBallSeconds()
            )
            return
        }
        if (rawSkinPlayerId == null) {
            continueTemporaryBallCreate(player, claim, skinOverride = null)
            return
        }

        val skinPlayerId = rawSkinPlayerId.trim()
        val skinProfile = playerSkinProfile(skinPlayerId)
        if (skinProfile == null) {
            ballService.cancelTemporaryBallCreate(claim)
            sendLiteralMsg(player, "temporary_ball_skin_not_found", "player" to skinPlayerId)
            return
        }
        // A profile that already has a skin skips the asynchronous update.
        if (skinProfile.textures.skin != null) {
            continueTemporaryBallCreate(player, claim, skinOverride = skinProfile)
            return
        }

        val update = runCatching {
            skinProfile.update()
        }.getOrNull()
        if (update == null) {
            ballService.cancelTemporaryBallCreate(claim)
            sendLiteralMsg(player, "temporary_ball_skin_not_found", "player" to skinPlayerId)
            return
        }
        // Give up on the skin lookup if it has not finished in time.
        runFootballGlobalLater(200L) {
            if (ballService.cancelTemporaryBallCreate(claim)) {
                runPlayerIfOnline(creatorId) { current ->
                    sendLiteralMsg(current, "temporary_ball_skin_not_found", "player" to skinPlayerId)
                }
            }
        }
        // On success the claim proceeds, while an error or a profile still lacking a skin cancels
        // it. The message depends on the same cancel result as the timeout, so the player is told
        // at most once.
        update.whenComplete { updated, error ->
            runPlayerIfOnline(creatorId) { current ->
                val resolved = if (error == null) {
                    updated?.takeIf { it.textures?.skin != null }
                } else {
                    null
                }
                if (resolved != null) {
                    continueTemporaryBallCreate(current, claim, resolved)
                } else if (ballService.cancelTemporaryBallCreate(claim)) {
                    sendLiteralMsg(current, "temporary_ball_skin_not_found", "player" to skinPlayerId)
                }
            }
        }
    }

    private fun playerSkinProfile(raw: String): PlayerProfile? {
        if (raw.isBlank()) return null
        val uuid = runCatching { UUID.fromString(raw) }.getOrNull()
        // Input that parses as a UUID is looked up by id and anything else by exact name. An
        // online player's profile is cloned so later updates leave the live one untouched.
        val profile = (if (uuid != null) Bukkit.getPlayer(uuid) else Bukkit.getPlayerExact(raw))
            ?.playerProfile?.clone()
        if (profile != null) return profile
        // Offline lookups fall back to a new profile. Input that is neither a UUID nor a valid
        // name, or any exception, gives null.
        return runCatching {
            if (uuid != null) {
                Bukkit.createPlayerProfile(uuid)
            } else if (FOOTBALL_PLAYER_NAME_PATTERN.matches(raw)) {
                Bukkit.createPlayerProfile(raw)
            } else {
                null
            }
        }.getOrNull()
    }

    private fun continueTemporaryBallCreate(
        player: Player,
        claim: FootballTemporaryBallCreateClaim,
        skinOverride: PlayerProfile?
    ) {
        val creatorId = player.uniqueId
        val timeoutSeconds = temporaryBallSeconds(claim.idleTimeoutTicks)
        val playerLocation = player.location
        val center = runCatching {
            FootballTemporaryBallPlacement.center(
                FootballLocation.from(playerLocation),
                playerLocation.yaw,
                claim.ballRadius
            )
        }.getOrElse {
            if (ballService.cancelTemporaryBallCreate(claim)) {
                sendLiteralMsg(
                    player,
                    "temporary_ball_unavailable",
                    "seconds" to timeoutSeconds
                )
            }
            return
        }
        val world = world(center.world) ?: run {
            if (ballService.cancelTemporaryBallCreate(claim)) {
                sendLiteralMsg(
                    player,
                    "temporary_ball_unavailable",
                    "seconds" to timeoutSeconds
                )
            }
            return
        }
        val target = Location(world, center.x, center.y, center.z)
        val scheduled = runCatching {
            runAtBallLocation(target) {
                val result =
                    ballService.createTemporaryBall(
                        claim,
                        target,
                        skinOverride
                    )
                // A superseded create sends nothing. Only the path that completes the claim goes
                // on to give feedback.
                if (result == FootballTemporaryBallCreateResult.SUPERSEDED) return@runAtBallLocation
                if (!ballService.completeTemporaryBallCreate(claim)) return@runAtBallLocation
                runPlayerIfOnline(creatorId) { current ->
                    if (!ballService.consumeTemporaryBallCreateFeedback(claim)) return@runPlayerIfOnline
                    val key = when (result) {
                        FootballTemporaryBallCreateResult.CREATED -> "temporary_ball_created"
                        FootballTemporaryBallCreateResult.REPLACED -> "temporary_ball_replaced"
                        FootballTemporaryBallCreateResult.BLOCKED -> "temporary_ball_blocked"
                        FootballTemporaryBallCreateResult.UNAVAILABLE -> "temporary_ball_unavailable"
                        FootballTemporaryBallCreateResult.SUPERSEDED -> return@runPlayerIfOnline
                    }
                    sendLiteralMsg(current, key, "seconds" to timeoutSeconds)
                }
            }
        }
        // If scheduling throws, the claim is released. The player is messaged only when this call
        // did the cancelling.
        if (scheduled.isFailure && ballService.cancelTemporaryBallCreate(claim)) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to timeoutSeconds
            )
        }
    }

    internal fun usesSplitKickControls(): Boolean =
        ballSettings.shoot.splitControlsEnabled

    internal fun rightClickDecision(
        mainHand: Boolean,
        mainHandMaterial: Material
    ): FootballRightClickDecision {
        // The settings are read into a local once, so every value passed below comes from the same
        // snapshot even if ballSettings is swapped concurrently.
        val settings = ballSettings
        return FootballKickInputPolicy.decide(
            settings.shoot.splitControlsEnabled,
            settings.holding.enabled,
            mainHand,
            mainHandMaterial,
            settings.holding.requiredItem
        )
    }
}
