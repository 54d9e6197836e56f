package moe.torrolin.football

import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class FootballModule {
    private lateinit var ballService: FootballBallLifecycleService
    private lateinit var feedbackService: FootballFeedbackService
    private lateinit var dashService: FootballDashService
    private val fieldSkinRequests = FootballFieldSkinRequests()
    private val kickFeedbackLimiter = FootballKickFeedbackLimiter()

    /**
     * Services are lateinit. Until they are set, dash and feedback calls do nothing or return
     * null, and shots are rejected as BALL_UNAVAILABLE.
     */
    internal fun claimDashInput(player: Player): FootballDashClaim? =
        if (::dashService.isInitialized) dashService.claimInput(player) else null

    internal fun submitDash(playerId: UUID, claim: FootballDashClaim) {
        if (::dashService.isInitialized) dashService.submit(playerId, claim)
    }

    internal fun dashProgress(player: Player, nowMillis: Long): FootballDashProgressView? =
        if (::dashService.isInitialized) {
            dashService.progress(player.uniqueId, player.location, player.gameMode, nowMillis)
        } else {
            null
        }

    internal fun submitFootballActionBarTransient(playerId: UUID, key: String, vararg replacements: Pair<String, String>) {
        if (::feedbackService.isInitialized) feedbackService.submitTransient(playerId, key, *replacements)
    }

    internal fun submitFootballActionBarTransient(playerId: UUID, component: Component) {
        if (::feedbackService.isInitialized) feedbackService.submitTransient(playerId, component)
    }

    fun updateDashPlayerLocation(playerId: UUID, location: Location) {
        if (::dashService.isInitialized) dashService.updateLocation(playerId, location)
    }

    fun initializeOnlineDashPlayers() {
        try {
            runFootballGlobal {
                // Each location is read inside that player's own task, not in the global task.
                onlinePlayerIds().forEach { playerId ->
                    runPlayerIfOnline(playerId) { player ->
                        updateDashPlayerLocation(player.uniqueId, player.location)
                    }
                }
            }
        } catch (_: Throwable) {
            warnBall("Failed to initialize online football dash progress")
        }
    }

    /**
     * Clears both dash state and feedback state. Either service may be uninitialised, and that one
     * is skipped.
     */
    fun removeDashPlayer(playerId: UUID) {
        if (::dashService.isInitialized) dashService.removePlayer(playerId)
        if (::feedbackService.isInitialized) feedbackService.removePlayer(playerId)
    }

    internal fun shootBall(entity: Entity, request: FootballShotRequest, playerTick: Int): FootballShotSubmission =
        if (::ballService.isInitialized) {
            ballService.queueShot(entity, request, playerTick)
        } else {
            FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    internal fun shootCompensatedBall(
        aim: FootballAimRequest,
        request: FootballShotRequest,
        playerTick: Int
    ): FootballShotSubmission =
        if (::ballService.isInitialized) {
            ballService.queueCompensatedShot(aim, request, playerTick)
        } else {
            FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    internal fun kickFeedbackGeneration(playerId: UUID): FootballKickFeedbackGeneration =
        kickFeedbackLimiter.generation(playerId)

    internal fun sendKickRejected(
        playerId: UUID,
        reason: FootballShotRejectReason,
        lifecycle: FootballShotLifecycleStamp?,
        feedbackGeneration: FootballKickFeedbackGeneration
    ) {
        // Reasons without a message key, and shots without a lifecycle stamp, produce no feedback.
        val key = FootballKickFeedback.messageKey(reason) ?: return
        val expectedLifecycle = lifecycle ?: return
        // Lifecycle and generation are checked before claiming, so stale feedback never uses up a
        // rate-limit slot. They are checked again after the claim and inside the player task,
        // because either can change before the task runs.
        if (!acceptsKickFeedback(expectedLifecycle) || !kickFeedbackLimiter.isCurrent(feedbackGeneration)) return
        // Monotonic milliseconds from nanoTime, not wall-clock time. Both cooldown deadlines and
        // the limiter use this clock.
        val now = System.nanoTime() / 1_000_000L
        val claim = kickFeedbackLimiter.claim(playerId, now, feedbackGeneration) ?: return
        if (!acceptsKickFeedback(expectedLifecycle) || !kickFeedbackLimiter.accepts(claim)) return
        try {
            runPlayerIfOnline(playerId) { player ->
                if (acceptsKickFeedback(expectedLifecycle) && kickFeedbackLimiter.accepts(claim)) {
                    submitFootballActionBarTransient(player.uniqueId, key)
                }
            }
        } catch (_: Throwable) {
            // Feedback is best-effort; scheduling failures are ignored.
        }
    }

    internal fun sendKickCooldown(
        playerId: UUID,
        deadlineMillis: Long,
        lifecycle: FootballShotLifecycleStamp,
        feedbackGeneration: FootballKickFeedbackGeneration
    ) {
        if (!acceptsKickFeedback(lifecycle) || !kickFeedbackLimiter.isCurrent(feedbackGeneration)) return
        val now = System.nanoTime() / 1_000_000L
        // An already expired cooldown is not worth a message. This also avoids spending a limiter
        // claim on it.
        if (deadlineMillis <= now) return
        val claim = kickFeedbackLimiter.claim(playerId, now, feedbackGeneration) ?: return
        if (!acceptsKickFeedback(lifecycle) || !kickFeedbackLimiter.accepts(claim)) return
        try {
            runPlayerIfOnline(playerId) { player ->
                val remainingMillis = deadlineMillis - System.nanoTime() / 1_000_000L
                if (remainingMillis > 0L && acceptsKickFeedback(lifecycle) && kickFeedbackLimiter.accepts(claim)) {
                    submitFootballActionBarTransient(
                        player.uniqueId,
                        "ball_kick_cooldown",
                        "seconds" to FootballKickFeedback.formatSeconds(remainingMillis)
                    )
                }
            }
        } catch (_: Throwable) {
            // Feedback is best-effort; scheduling failures are ignored.
        }
    }

    internal fun clearKickFeedback() {
        kickFeedbackLimiter.clear()
    }

    private fun acceptsKickFeedback(lifecycle: FootballShotLifecycleStamp): Boolean =
        ::ballService.isInitialized && ballService.acceptsKickFeedback(lifecycle)

    fun onlinePlayerNames(): List<String> =
        Bukkit.getOnlinePlayers()
            .map { it.name }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)

    fun setCurrentFieldSkin(player: Player, raw: String?) {
        val argument = raw?.trim()?.takeIf { it.isNotEmpty() }
        if (argument == null) {
            sendLiteralMsg(player, "skin_usage")
            return
        }
        val field = FootballFieldLocator.locate(fields().values, FootballLocation.from(player.location))
        if (field == null) {
            sendLiteralMsg(player, "not_in_total_area")
            return
        }
        // Claiming happens before any branch, including reset. A newer request from the same
        // player on the same field then makes older pending lookups fail their accepts check.
        val request = fieldSkinRequests.claim(field.id, player.uniqueId)
        if (argument.equals("reset", ignoreCase = true)) {
            commitFieldSkin(player, request, null, null)
            return
        }
        val profile = playerSkinProfile(argument)
        if (profile == null) {
            failFieldSkinRequest(player, request, argument)
            return
        }
        // A profile that already carries a skin needs no remote update.
        if (profile.textures.skin != null) {
            val override = fieldSkinOverride(profile, argument)
            if (override == null) {
                failFieldSkinRequest(player, request, argument)
            } else {
                commitFieldSkin(player, request, override, argument)
            }
            return
        }

        // A throwing update() is treated like a failed lookup.
        val update = runCatching { profile.update() }.getOrNull()
        if (update == null) {
            failFieldSkinRequest(player, request, argument)
            return
        }

        // Give up on the lookup if it has not completed after 200 ticks.
        runFootballGlobalLater(200L) {
            // Only reports failure if this call is the one that completes the request. A lookup
            // that finished in time has already completed it, so no message is sent.
            if (fieldSkinRequests.complete(request)) {
                runPlayerIfOnline(request.creatorId) { current ->
                    sendLiteralMsg(current, "skin_lookup_failed", "player" to argument)
                }
            }
        }

        // The callback can run off the player's thread, so the result is handled inside
        // runPlayerIfOnline.
        update.whenComplete { updated, error ->
            runPlayerIfOnline(request.creatorId) { current ->
                if (!fieldSkinRequests.accepts(request)) return@runPlayerIfOnline
                if (error != null) {
                    failFieldSkinRequest(current, request, argument)
                    return@runPlayerIfOnline
                }
                val override = updated?.let { fieldSkinOverride(it, argument) }
                if (override == null) {
                    failFieldSkinRequest(current, request, argument)
                } else {
                    commitFieldSkin(current, request, override, argument)
                }
            }
        }
    }

    companion object
}
