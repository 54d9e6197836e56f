package moe.torrolin.football

import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

internal class FootballModule {
    companion object

    /**
     * Each lateinit service is checked with isInitialized before use, so calls made before setup
     * reject, return false or do nothing instead of throwing.
     */
    private lateinit var repository: FootballFieldRepository
    private lateinit var ballRenderer: FootballBallRenderer
    private lateinit var ballService: FootballBallLifecycleService
    private lateinit var feedbackService: FootballFeedbackService
    private lateinit var matchService: FootballMatchService

    /**
     * The volatile fields are read without a lock, so each read sees the latest whole value.
     */
    @Volatile
    private var protectionReady: Boolean = false

    @Volatile
    private var ballSettings: FootballBallSettings = FootballBallSettings.disabled()

    @Volatile
    private var activeAreaSettings: FootballActiveAreaSettings = FootballActiveAreaSettings.disabled()

    internal fun holdBall(
        entity: Entity,
        player: Player,
        mainHandMaterial: Material,
        acceptedBallCenter: FootballLocation? = null,
        playerTick: Int = player.ticksLived
    ): FootballHoldAttempt {
        if (!::ballService.isInitialized) {
            return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        }
        val location = player.location
        // Stays empty until tryHold returns Held. Timer ticks that run before that return early
        // instead of following a lease that does not exist yet.
        val leaseReference = AtomicReference<FootballHoldLease?>()
        // The timer is started before tryHold because the request takes the task. It cancels
        // itself once followHold reports the hold has ended.
        val task = runPlayerTimer(player, 1L, 1L) { current, scheduled ->
            val lease = leaseReference.get() ?: return@runPlayerTimer
            if (!ballService.followHold(lease, current)) {
                scheduled.cancel()
            }
        } ?: return FootballHoldAttempt.Rejected(FootballHoldRejectReason.TASK_UNAVAILABLE)

        // On Rejected the timer is cancelled here, so a failed attempt never leaves a repeating
        // task running.
        return ballService.tryHold(
            entity = entity,
            request = FootballHoldRequest(
                playerId = player.uniqueId,
                playerName = player.name,
                world = player.world.name,
                playerLocation = FootballLocation.from(location),
                playerYaw = location.yaw,
                gameMode = player.gameMode,
                mainHandMaterial = mainHandMaterial,
                acceptedBallCenter = acceptedBallCenter
            ),
            task = task,
            playerTick = playerTick
        ).also { attempt ->
            when (attempt) {
                is FootballHoldAttempt.Held -> leaseReference.set(attempt.lease)
                is FootballHoldAttempt.Rejected -> task.cancel()
            }
        }
    }

    internal fun holdCompensatedBall(
        aim: FootballAimRequest,
        player: Player,
        mainHandMaterial: Material
    ): FootballHoldAttempt {
        if (!::ballService.isInitialized) {
            return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        }
        val location = player.location
        val request = FootballHoldRequest(
            playerId = player.uniqueId,
            playerName = player.name,
            world = player.world.name,
            playerLocation = FootballLocation.from(location),
            playerYaw = location.yaw,
            gameMode = player.gameMode,
            mainHandMaterial = mainHandMaterial
        )
        // If there is no compensated target, this is reported as BALL_UNAVAILABLE. Otherwise
        // holdBall builds a fresh request that carries the target's center.
        val target = ballService.compensatedHoldTarget(aim, request)
            ?: return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        return holdBall(target.entity, player, mainHandMaterial, target.center, player.ticksLived)
    }

    internal fun sendHoldingRejected(player: Player, reason: FootballHoldRejectReason) {
        submitFootballActionBarTransient(player.uniqueId, FootballHoldFeedback.messageKey(reason))
    }

    fun releaseHeldBall(player: Player, action: FootballReleaseAction): Boolean {
        if (!::ballService.isInitialized) {
            return false
        }
        val location = player.location
        return ballService.requestRelease(
            FootballReleaseRequest(
                playerId = player.uniqueId,
                world = player.world.name,
                playerYaw = if (action == FootballReleaseAction.THROW) location.yaw else 0.0f,
                gameMode = player.gameMode,
                hotbarSlot = if (action == FootballReleaseAction.THROW) player.inventory.heldItemSlot else 0,
                action = action
            )
        )
    }

    fun resetHeldBall(playerId: UUID) {
        if (::ballService.isInitialized) {
            ballService.resetHeldBy(playerId)
        }
    }

    fun resetBall(id: String): kotlin.Result<Unit> =
        if (::ballService.isInitialized) {
            ballService.reset(id)
        } else {
            kotlin.Result.failure(IllegalStateException("module-disabled"))
        }

    /**
     * Null or unrecognised codes map to the generic unknown message.
     */
    fun ballResetFailure(code: String?): String =
        when (code) {
            "field-not-found" -> getMessage("error_field_not_found")
            "world-unavailable" -> getMessage("error_world_unavailable")
            "field-disabled" -> getMessage("error_field_disabled")
            else -> getMessage("error_unknown")
        }

    fun isBallHitbox(entity: Entity): Boolean = ::ballRenderer.isInitialized && ballRenderer.isHitbox(entity)

    fun wakeBallNear(location: Location) {
        if (::ballService.isInitialized) {
            ballService.wakeNear(location)
        }
    }

    fun warnBall(message: String) = logWarning(message)

    fun announceBallRecovery(
        field: FootballField,
        reason: FootballRecoveryReason,
        controller: FootballController?,
        matchGeneration: Long? = null,
        guard: () -> Boolean = { true }
    ) {
        // An out is recorded only for OUT_OF_PLAY recoveries tied to a match generation. Feedback
        // is announced for every reason.
        if (reason == FootballRecoveryReason.OUT_OF_PLAY && matchGeneration != null && ::matchService.isInitialized) {
            matchService.recordOut(field.id, matchGeneration, controller)
        }
        if (::feedbackService.isInitialized) {
            feedbackService.announceRecovery(field, reason, controller, guard)
        }
    }

    private fun temporaryBallSeconds(ticks: Long = ballSettings.testBall.idleTimeoutTicks): String {
        // 20 ticks per second. 100 ticks gives "5" and 30 ticks gives "1.5". Locale.ROOT keeps the
        // decimal point independent of the server locale.
        val seconds = ticks / 20.0
        return if (seconds % 1.0 == 0.0) seconds.toLong().toString()
        else String.format(Locale.ROOT, "%.1f", seconds)
    }

    fun announceBallGoal(
        field: FootballField,
        goal: FootballGoalLock,
        location: Location,
        settings: FootballFeedbackSettings,
        matchGeneration: Long? = null,
        guard: () -> Boolean = { true }
    ) {
        var acceptedOwnGoal = false
        if (matchGeneration != null && ::matchService.isInitialized) {
            // This is evaluated before recordGoal, so it sees the match state as it was before
            // this goal. It only counts if recordGoal accepts the goal.
            val ownGoal = matchService.isOwnGoal(field.id, matchGeneration, goal.scoringSide, goal.scorer)
            acceptedOwnGoal = matchService.recordGoal(
                field.id,
                matchGeneration,
                goal.token,
                goal.scoringSide,
                goal.scorer
            ) && ownGoal
        }
        if (::feedbackService.isInitialized) {
            feedbackService.announceGoal(field, goal, location, settings, acceptedOwnGoal, guard)
        }
    }

    private fun reconcileBallField(id: FootballFieldId, field: FootballField?) {
        // Match state is cleared when the field is removed or disabled. The ball runtime is
        // removed only when the field is gone; a disabled field is still synced.
        if (::matchService.isInitialized && (field == null || !field.enabled)) {
            matchService.clear(id)
        }
        if (!::ballService.isInitialized) {
            return
        }
        if (field == null) {
            ballService.removeField(id)
        } else {
            ballService.syncField(field)
        }
    }

    // Retries the targeted reconciliation first, then falls back to rebuilding every ball runtime.
    private fun recoverBallFieldReconciliation(id: FootballFieldId, failure: Throwable) {
        warnBall("Football field $id was saved but runtime reconciliation failed; retrying: ${failure.message}")
        // The retry reads the field again from the repository instead of reusing the value that
        // failed.
        val retry = runCatching {
            val field = repository.get(id)
            reconcileBallField(id, field)
        }
        if (retry.isSuccess) return
        warnBall("Targeted runtime reconciliation failed for $id; rebuilding football runtimes")
        // After reloading, online players are captured again.
        runCatching {
            ballService.reload(repository.snapshot().values, ballSettings)
            captureOnlinePlayers()
        }.onFailure { recovery ->
            retry.exceptionOrNull()?.let(failure::addSuppressed)
            failure.addSuppressed(recovery)
            warnBall("Failed to rebuild football runtimes after saving $id: ${recovery.message}")
        }
    }

    /**
     * Empty until protection is ready, while the module is disabled, or before the repository is
     * set.
     */
    fun currentProtectionFields(): Collection<FootballField> =
        if (protectionReady && isEnabled() && ::repository.isInitialized) {
            repository.currentFields()
        } else {
            emptyList()
        }

    internal fun currentActiveAreaSettings(): FootballActiveAreaSettings = activeAreaSettings
}
