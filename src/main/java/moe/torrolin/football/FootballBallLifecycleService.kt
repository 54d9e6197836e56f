/*
 * Player input, entity events and field changes reach this service from many threads and change
 * ball runtimes under the monitor, then call wake. Wake schedules a single tick at the ball's
 * location, and each tick runs step, which applies queued kicks, sneak stopping, the physics
 * trace, body pushes, goal detection and out-of-play tracking before it schedules the next tick or
 * a still check. Every piece of scheduled work records a generation or token when it is scheduled
 * and does nothing if the runtime has moved on. Module callbacks gathered in an after list run
 * once the monitor is released.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.UUID
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityRemoveEvent
import org.bukkit.profile.PlayerProfile
import org.bukkit.util.Vector

/**
 * Runs one ball per field and one per test ball. Field and test-ball runtimes are kept in separate
 * maps, so a test ball's id never meets a field's. Each ball ticks on the region thread that owns
 * it; every entry point takes the one service monitor, and module calls that reach other services
 * run after it is released. Times are ticks, except kick cooldowns, which use the monotonic clock.
 */
internal class FootballBallLifecycleService(
    private val module: FootballModule,
    private val renderer: FootballBallRenderer,
) {
    companion object {
        /** A moving player within this distance of a ball's centre wakes it. */
        private const val PLAYER_REACH = 2.5
        /** A changed block within this distance of a ball's centre wakes it. */
        private const val BLOCK_REACH = 1.5
        /** How far beyond touching a sneaking player still stops the ball. */
        private const val STOP_REACH = 0.5
        /** A longer step since a ball last looked is a path it did not watch, not a push. */
        private const val MAX_PLAYER_STEP = 2.0
        /**
         * How often a test ball's idle check runs; each pass without refreshing activity adds this
         * many ticks toward the ball's idle timeout.
         */
        private const val IDLE_CHECK_TICKS = 20L
    }

    /**
     * Per-ball mutable state, read and written by the service under its monitor; field is a var so
     * that a reusable field change can be swapped in without rebuilding the ball.
     */
    private class Runtime(
        val id: FootballFieldId,
        val kind: FootballBallRuntimeKind,
        var field: FootballField,
        val creatorId: UUID? = null,
        val profile: PlayerProfile? = null,
        val idleTimeoutTicks: Long = 0L,
    ) {
        /**
         * Replaced by respawn with a fresh sequence value; ticks, resets, click claims, shot
         * stamps and render frames carry the value they saw and are ignored once it differs.
         */
        var generation = 0L
        var motion = FootballBallRuntimeRules.resetState(field.ballSpawn)
        var pose = FootballBallRuntimeRules.resetPose()
        /**
         * Null until the ball is spawned in a loaded chunk, and null again after an unload, a
         * removal or a discard; a null handle makes the ball WAITING and unreachable by hitbox
         * lookup.
         */
        var entities: FootballBallRenderer.Handle? = null
        /**
         * The last player credited with touching the ball, used to attribute goals and recoveries.
         */
        var controller: FootballController? = null
        var holder: FootballBallHolder? = null
        var goal: FootballGoalLock? = null
        /**
         * holdToken, goalToken and stillToken take fresh sequence values when a hold ends or
         * starts, a goal is scored or the ball is touched or woken; a pending reset stores the
         * values it expects, so any of these events cancels it.
         */
        var holdToken = 0L
        var goalToken = 0L
        var stillToken = 0L
        /**
         * True while a tick callback is pending, so that wake never starts a second tick loop for
         * the same ball.
         */
        var tickScheduled = false
        var matchLocked = false
        /**
         * The match generation last passed to setMatchLock, forwarded with goal and recovery
         * announcements.
         */
        var matchGeneration: Long? = null
        /**
         * Consecutive tick counts outside the total area and outside the play area; a positive
         * outsidePlay also lets players reach the ball from the whole total area.
         */
        var outsideTotal = 0
        var outsidePlay = 0
        /**
         * Set when a recovery is announced, it stops tracking and still checks and makes the
         * status RECOVERING until respawn clears it.
         */
        var recovering = false
        /**
         * stuckAnchor is where the ball last made progress; stuckTicks counts ticks since then
         * without moving stuckProgressDistance.
         */
        var stuckAnchor = motion.position
        var stuckTicks = 0
        /**
         * A test ball's idle state: active is set by refreshing activity and cleared by each idle
         * check, while idleTicks sums the quiet checks.
         */
        var active = false
        var idleTicks = 0L
        val shots = FootballAcceptedShotQueue()
        val cooldowns = FootballKickCooldownState()
        /**
         * How far into each tracked player's movement timeline this ball has already looked, so
         * every player step is seen by each ball exactly once.
         */
        var cursors: Map<UUID, FootballPlayerMovementCursor> = emptyMap()
    }

    /**
     * Guards every map and runtime; module calls that reach other services are deferred until it
     * is released.
     */
    private val monitor = Any()
    /**
     * The single source of generations, tokens, frame numbers, snapshot stamps and test-ball ids.
     */
    private val sequence = FootballGenerationSequence()
    private var running = false
    /**
     * Stamped on shots and temporary-ball claims; stop replaces it, so anything stamped before a
     * restart is rejected.
     */
    private var serviceGeneration = 0L
    private var settings = FootballBallSettings()
    /**
     * Insertion-ordered, so runtimes visits field balls in the order they were added and then test
     * balls, and first-match lookups favour earlier balls.
     */
    private val fieldRuntimes = LinkedHashMap<FootballFieldId, Runtime>()
    private val temporaryRuntimes = LinkedHashMap<FootballFieldId, Runtime>()
    /**
     * Latest movement and sneaking snapshots per player, shared by every ball's touch, stopping
     * and wake logic.
     */
    private val players = HashMap<UUID, FootballTrackedPlayerSnapshot>()
    private val clickClaims = FootballClickClaimState()
    private val temporaryClaims = FootballTemporaryBallCreateClaims()
    private val creators = FootballTemporaryBallCreatorIndex()

    /**
     * Stops first, so a repeat start discards every ball; running is set before fields are added
     * because respawn's wake does nothing while stopped.
     */
    fun start(fields: Collection<FootballField>, settings: FootballBallSettings) = synchronized(monitor) {
        stopLocked()
        running = true
        this.settings = settings
        fields.forEach(::addField)
    }

    /** Everything is torn down and built again; players are captured again by the module. */
    fun reload(fields: Collection<FootballField>, settings: FootballBallSettings) = start(fields, settings)

    fun stop() = synchronized(monitor) { stopLocked() }

    /** Bumping the service generation invalidates every lifecycle stamp and pending test-ball claim. */
    private fun stopLocked() {
        // running is cleared first so that callbacks arriving while the maps are cleared are
        // already stale.
        running = false
        serviceGeneration = sequence.next()
        // Each ball loses its hold and entities before the maps are emptied, so nothing is left in
        // the world.
        runtimes().toList().forEach(::discard)
        fieldRuntimes.clear()
        temporaryRuntimes.clear()
        players.clear()
        clickClaims.clear()
        temporaryClaims.clear()
        creators.clear()
    }

    /**
     * Only field balls take a match lock; locking drops a ball that is being held, and the
     * generation is kept even when unlocking.
     */
    fun setMatchLock(fieldId: FootballFieldId, generation: Long, locked: Boolean) {
        synchronized(monitor) {
            val runtime = fieldRuntimes[fieldId] ?: return
            runtime.matchLocked = locked
            runtime.matchGeneration = generation
            if (locked && runtime.holder != null) drop(runtime)
        }
    }

    /**
     * An unknown field reads as DISABLED, the same as a disabled one.
     */
    fun status(id: FootballFieldId): FootballBallStatus =
        synchronized(monitor) { fieldRuntimes[id]?.let(::statusOf) ?: FootballBallStatus.DISABLED }

    fun feedbackView(id: FootballFieldId): FootballBallFeedbackView? =
        synchronized(monitor) { fieldRuntimes[id]?.let(::view) }

    /**
     * The runtime policy decides which kinds are exposed, so some balls may be missing from this
     * list.
     */
    fun feedbackViews(): List<FootballBallFeedbackView> = synchronized(monitor) {
        runtimes().filter { FootballBallRuntimePolicy.exposesFieldFeedback(it.kind) }.map(::view).toList()
    }

    /** A ball waiting in this chunk gets its entities on its next tick. */
    fun onChunkLoad(world: String, chunkX: Int, chunkZ: Int) = synchronized(monitor) {
        // Chunk coordinates come from floor(coordinate) shr 4, e.g. x = -0.5 floors to -1 and
        // lands in chunk -1, and x = 17.9 lands in chunk 1.
        runtimes()
            .filter { it.entities == null && it.motion.position.world == world }
            .filter { chunk(it.motion.position.x) == chunkX && chunk(it.motion.position.z) == chunkZ }
            .toList()
            .forEach(::wake)
    }

    /**
     * An unloaded ball waits for its chunk; any other removal the service did not ask for is a
     * technical fault. Removals the service asked for find no runtime, as it forgets entities first.
     */
    fun onEntityRemoved(entity: Entity, cause: EntityRemoveEvent.Cause) {
        synchronized(monitor) {
            // The removed entity may be either the display or the hitbox of a ball.
            val runtime = runtimes().firstOrNull { runtime ->
                runtime.entities?.let { it.display.uniqueId == entity.uniqueId || it.hitbox.uniqueId == entity.uniqueId } == true
            } ?: return
            // The surviving entity of the pair is removed as well, so the next spawn starts from
            // an empty handle.
            runtime.entities?.let(renderer::remove)
            runtime.entities = null
            // A field ball respawns and a test ball is removed; an unloaded ball only waits for
            // onChunkLoad.
            if (cause != EntityRemoveEvent.Cause.UNLOAD) fault(runtime)
        }
    }

    fun updatePlayer(snapshot: FootballPlayerSnapshot) = synchronized(monitor) {
        // The timeline stamps the new step with a sequence value, so each ball's cursor can tell
        // which steps it has not yet seen.
        players[snapshot.playerId] =
            FootballPlayerSnapshotTimeline.updateMovement(players[snapshot.playerId], snapshot, sequence::next)
        // Any ball whose centre is within radius + 2.5 blocks of the new position is woken.
        near(snapshot.current, PLAYER_REACH).forEach(::wake)
    }

    fun updatePlayerSneaking(snapshot: FootballPlayerSnapshot) = synchronized(monitor) {
        players[snapshot.playerId] =
            FootballPlayerSnapshotTimeline.updateSneaking(players[snapshot.playerId], snapshot, sequence::next)
        // Only starting to sneak wakes nearby balls, because only a sneaking player can stop one.
        if (snapshot.sneaking) near(snapshot.current, PLAYER_REACH).forEach(::wake)
    }

    /**
     * Drops the player's queued shots, cooldowns and cursors on every ball, along with their click
     * and test-ball claims.
     */
    fun removePlayer(id: UUID) = synchronized(monitor) {
        players.remove(id)
        runtimes().forEach {
            it.shots.removePlayer(id)
            it.cooldowns.removePlayer(id)
            it.cursors -= id
        }
        clickClaims.removePlayer(id)
        temporaryClaims.remove(id)
    }

    fun isHeldBy(id: UUID): Boolean = synchronized(monitor) { heldBy(id) != null }

    fun hasTemporaryBallNear(location: FootballLocation, range: Double): Boolean = synchronized(monitor) {
        // Measured from each ball's centre; a ball in another world has infinite distance and
        // never counts.
        temporaryRuntimes.values.any { distance(it.motion.position, location) <= range }
    }

    fun queueShot(entity: Entity, request: FootballShotRequest, playerTick: Int): FootballShotSubmission =
        synchronized(monitor) {
            // The clicked hitbox entity identifies the ball; an unknown hitbox is
            // BALL_UNAVAILABLE.
            runtimeByHitbox(entity.uniqueId)?.let { intake(it, request, playerTick) }
                ?: FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    fun queueCompensatedShot(aim: FootballAimRequest, request: FootballShotRequest, playerTick: Int): FootballShotSubmission =
        synchronized(monitor) {
            // The ball comes from the look ray rather than from a clicked entity.
            aimed(aim)?.let { intake(it, request, playerTick) }
                ?: FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    fun acceptsKickFeedback(lifecycle: FootballShotLifecycleStamp): Boolean = synchronized(monitor) {
        // All four must hold: the service is still running under the same service generation, and
        // the hitbox still belongs to the same ball in the same generation.
        running && lifecycle.serviceGeneration == serviceGeneration &&
            runtimeByHitbox(lifecycle.hitboxId)?.let { it.id == lifecycle.fieldId && it.generation == lifecycle.ballGeneration } == true
    }

    /**
     * Returns null while stopped; the claim records the idle timeout and radius in force now, so a
     * later reload does not change how the ball is placed.
     */
    fun claimTemporaryBallCreate(creatorId: UUID): FootballTemporaryBallCreateClaim? = synchronized(monitor) {
        if (!running) return null
        FootballTemporaryBallCreateClaim(creatorId, serviceGeneration, settings.testBall.idleTimeoutTicks, settings.radius)
            .also(temporaryClaims::put)
    }

    fun cancelTemporaryBallCreate(claim: FootballTemporaryBallCreateClaim): Boolean =
        synchronized(monitor) { temporaryClaims.cancel(claim, serviceGeneration) }

    /** Runs on target's region thread; the caller completes the claim afterwards. */
    fun createTemporaryBall(
        claim: FootballTemporaryBallCreateClaim,
        target: Location,
        skinOverride: PlayerProfile?,
    ): FootballTemporaryBallCreateResult = synchronized(monitor) {
        // The claim set decides whether this claim still stands for the current service
        // generation; if it does not, nothing is placed.
        if (!temporaryClaims.accepts(claim, serviceGeneration)) return FootballTemporaryBallCreateResult.SUPERSEDED
        val world = target.world
        val center = FootballLocation.from(target)
        // The chunk is checked by block coordinate shr 4, and the sphere of the claimed radius
        // must be clear of blocks around the target.
        val status = FootballTemporaryBallCreatePolicy.placementStatus(
            world.isChunkLoaded(target.blockX shr 4, target.blockZ shr 4),
            FootballBallWorldPhysics.isClear(world, center, claim.ballRadius),
        )
        when (status) {
            FootballTemporaryBallPlacementStatus.UNAVAILABLE -> return FootballTemporaryBallCreateResult.UNAVAILABLE
            FootballTemporaryBallPlacementStatus.BLOCKED -> return FootballTemporaryBallCreateResult.BLOCKED
            FootballTemporaryBallPlacementStatus.CLEAR -> Unit
        }
        // A test ball plays in the open world; its placeholder field only carries the spawn.
        val id = FootballFieldId("test-ball-${sequence.next()}")
        // A one-block cuboid at the target serves as every area of the placeholder field.
        val point = FootballCuboid(center.world, target.blockX, target.blockY, target.blockZ, target.blockX, target.blockY, target.blockZ)
        val runtime = Runtime(
            id,
            FootballBallRuntimeKind.TEMPORARY,
            FootballField(id, true, point, point, point, point, center),
            claim.creatorId,
            skinOverride,
            claim.idleTimeoutTicks,
        )
        // The new ball is registered before the old one is removed, so the creator never has zero
        // balls registered in between.
        temporaryRuntimes[id] = runtime
        // put returns the creator's previous ball id, and that ball is removed.
        val replaced = creators.put(claim.creatorId, id)?.let(temporaryRuntimes::get)
        // removeTemporary unmaps the creator only if they still map to the old id, so the new
        // mapping just stored survives.
        replaced?.let(::removeTemporary)
        // respawn finds no entities to render yet; its wake schedules the first tick, which spawns
        // them on this region thread.
        respawn(runtime)
        // Starts the idle-check loop that removes the ball after its idle timeout without
        // activity.
        scheduleIdleCheck(runtime)
        if (replaced != null) FootballTemporaryBallCreateResult.REPLACED else FootballTemporaryBallCreateResult.CREATED
    }

    fun completeTemporaryBallCreate(claim: FootballTemporaryBallCreateClaim): Boolean =
        synchronized(monitor) { temporaryClaims.complete(claim, serviceGeneration) }

    fun consumeTemporaryBallCreateFeedback(claim: FootballTemporaryBallCreateClaim): Boolean =
        synchronized(monitor) { temporaryClaims.consumeFeedback(claim) }

    fun tryHold(entity: Entity, request: FootballHoldRequest, task: ScheduledTask, playerTick: Int): FootballHoldAttempt =
        synchronized(monitor) {
            // A stopped service or an unknown hitbox rejects the hold before any claim is
            // recorded.
            val runtime = runtimeByHitbox(entity.uniqueId)?.takeIf { running }
                ?: return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
            // The claim is keyed by player, ball, generation, action family and player tick;
            // clickClaims.claim rejects a repeat of it.
            val claim = FootballClickClaim(request.playerId, runtime.id, runtime.generation, FootballClickActionFamily.HOLD, playerTick)
            // Reasons are checked in order, so a match-locked click records no claim, and a
            // deduplicated click never reaches the holding rules.
            val reason = when {
                runtime.matchLocked -> FootballHoldRejectReason.MATCH_LOCKED
                !clickClaims.claim(claim) -> FootballHoldRejectReason.DEDUPLICATED
                heldBy(request.playerId) != null -> FootballHoldRejectReason.PLAYER_ALREADY_HOLDING
                else -> FootballBallHolding.rejectReason(
                    runtime.field,
                    request.acceptedBallCenter ?: runtime.motion.position,
                    request,
                    settings,
                    runtime.holder,
                    runtime.goal,
                    outOfPlay(runtime),
                    FootballBallRuntimePolicy.interactionScope(runtime.kind),
                )
            }
            if (reason != null) return FootballHoldAttempt.Rejected(reason)
            // A fresh hold token invalidates any reset scheduled under the previous one.
            runtime.holdToken = sequence.next()
            // The holder keeps the follow task so endHold can cancel it.
            runtime.holder = FootballBallHolder(runtime.generation, runtime.holdToken, request.playerId, request.playerName, task)
            runtime.controller = FootballController(request.playerId, request.playerName, FootballTouchKind.HOLD)
            touched(runtime, FootballTemporaryBallActivity.HOLD)
            // The ball jumps to the hand at once with zero velocity.
            carry(runtime, request.location, request.playerYaw)
            FootballHoldAttempt.Held(FootballHoldLease(runtime.id, runtime.generation, runtime.holdToken, request.playerId))
        }

    /** Runs on the holder's thread every tick; false ends the follow timer. */
    fun followHold(lease: FootballHoldLease, player: Player): Boolean = synchronized(monitor) {
        // The lease must match the ball id, generation and hold token, so a lease from an earlier
        // hold or respawn ends its timer.
        val runtime = runtimes().firstOrNull { it.id == lease.runtimeId && FootballBallHolding.accepts(it.generation, it.holder, lease) }
            ?.takeIf { running }
            ?: return false
        val location = player.location
        val here = FootballLocation.from(location)
        // A holder who leaves the field (or the ball's world) drops the ball where it is.
        if (here.world != runtime.motion.position.world || !eligible(runtime, here, player.gameMode, allowTotalArea = true)) {
            drop(runtime)
            return false
        }
        // Comparing positions tells a moving hold from a still one, and the activity policy
        // decides which of them keeps a test ball alive.
        val previous = runtime.motion.position
        carry(runtime, here, location.yaw)
        touched(
            runtime,
            if (runtime.motion.position != previous) FootballTemporaryBallActivity.HOLD_MOVEMENT else FootballTemporaryBallActivity.STATIC_HOLD,
        )
        true
    }

    fun compensatedHoldTarget(aim: FootballAimRequest, request: FootballHoldRequest): FootballCompensatedBallTarget? =
        synchronized(monitor) {
            // Gives the aimed ball's hitbox and centre only when the ball has entities, so the
            // caller can run the hold against them.
            aimed(aim)?.let { runtime -> runtime.entities?.let { FootballCompensatedBallTarget(it.hitbox, runtime.motion.position) } }
        }

    /** True when the player held a ball, even if it could not leave the hand here. */
    fun requestRelease(request: FootballReleaseRequest): Boolean {
        // Kick-sound playback is collected here and run after the monitor is released.
        val after = ArrayList<() -> Unit>()
        synchronized(monitor) {
            val runtime = heldBy(request.playerId)?.takeIf { running } ?: return false
            val holder = runtime.holder ?: return false
            // settings is read once, so the whole release uses a single configuration even if
            // reload runs afterwards.
            val settings = settings
            val position = runtime.motion.position
            val world = module.world(position.world)
            // The ball stays in hand rather than leaving inside a block.
            if (world != null && FootballBallWorldPhysics.isClear(world, position, settings.radius) == false) return true
            // The hold ends first, so wake below is not blocked by a holder.
            endHold(runtime)
            runtime.motion = FootballMotionState(position, FootballReleasePolicy.velocity(request, settings))
            runtime.controller = FootballController(holder.playerId, holder.playerName, FootballReleasePolicy.touchKind(request.action))
            if (FootballReleasePolicy.playsKickSound(request.action)) {
                // A throw counts as the thrower's kick, so the same click cannot also kick the ball.
                runtime.cooldowns.extendPlayer(holder.playerId, monotonicMillis(), settings.shoot.playerCooldownTicks)
                world?.let { after += { module.playBallKick(Location(it, position.x, position.y, position.z), settings.kickSound) } }
            }
            touched(runtime, FootballTemporaryBallActivity.RELEASE)
            // Starts ticking so that the release velocity is applied.
            wake(runtime)
        }
        // Module calls run outside the monitor.
        after.forEach { it() }
        return true
    }

    /** A field ball goes back to its spawn; a test ball is removed. */
    fun resetHeldBy(playerId: UUID) {
        // Only a ball this player is holding is affected.
        synchronized(monitor) { heldBy(playerId)?.let(::fault) }
    }

    fun reset(id: FootballFieldId): Result<Unit> = synchronized(monitor) {
        // Failures carry short codes as messages; test balls are not found here because only field
        // runtimes are searched.
        val runtime = fieldRuntimes[id] ?: return Result.failure(IllegalStateException("field-not-found"))
        if (!runtime.field.enabled) return Result.failure(IllegalStateException("field-disabled"))
        if (module.world(runtime.field.ballSpawn.world) == null) return Result.failure(IllegalStateException("world-unavailable"))
        respawn(runtime)
        Result.success(Unit)
    }

    /** A block changed next to a resting ball may have taken its support away. */
    fun wakeNear(location: Location) = synchronized(monitor) {
        // Block coordinates are moved to the block centre, and balls within radius + 1.5 blocks of
        // it wake.
        near(FootballLocation(location.world.name, location.x + 0.5, location.y + 0.5, location.z + 0.5), BLOCK_REACH).forEach(::wake)
    }

    fun removeField(id: FootballFieldId) = synchronized(monitor) {
        // Claims for the id are dropped too, so old clicks cannot deduplicate against a later ball
        // with the same id.
        fieldRuntimes.remove(id)?.let(::discard)
        clickClaims.removeRuntime(id)
    }

    /** A change of skin (or effects) keeps the ball; any change of state or geometry rebuilds it. */
    fun syncField(field: FootballField) {
        synchronized(monitor) {
            if (!running) return
            // A field that is not known yet is added; a reusable change is applied in place; any
            // other change discards and rebuilds the ball.
            val current = fieldRuntimes[field.id]
            when {
                current == null -> addField(field)
                FootballFieldRuntimeRules.mayReuse(current.field, field) -> {
                    // Reusing keeps the generation, motion and entities; only the field value is
                    // replaced, and a changed skin is re-applied to live entities.
                    val reskin = current.field.ballSkin != field.ballSkin
                    current.field = field
                    if (reskin) current.entities?.let { renderer.reskin(it, settings, field.ballSkin) }
                }
                else -> {
                    // The old runtime is replaced under the same id, so its scheduled work fails
                    // the identity check in registered.
                    discard(current)
                    clickClaims.removeRuntime(field.id)
                    addField(field)
                }
            }
        }
    }

    /**
     * Field balls come first, then test balls, each in insertion order.
     */
    private fun runtimes(): Sequence<Runtime> = fieldRuntimes.values.asSequence() + temporaryRuntimes.values.asSequence()

    /**
     * An identity check rather than an id check, so a replaced runtime with the same id is no
     * longer registered.
     */
    private fun registered(runtime: Runtime): Boolean =
        (if (runtime.kind == FootballBallRuntimeKind.FIELD) fieldRuntimes else temporaryRuntimes)[runtime.id] === runtime

    /**
     * Scheduled work acts only while the service runs, the runtime is still registered and its
     * generation is unchanged.
     */
    private fun current(runtime: Runtime, generation: Long): Boolean =
        running && registered(runtime) && runtime.generation == generation

    /**
     * A linear scan over all balls; a ball without entities never matches.
     */
    private fun runtimeByHitbox(id: UUID): Runtime? = runtimes().firstOrNull { it.entities?.hitbox?.uniqueId == id }

    private fun heldBy(playerId: UUID): Runtime? = runtimes().firstOrNull { it.holder?.playerId == playerId }

    /**
     * Reach is measured from the ball's centre and widened by the ball radius; balls in other
     * worlds never match.
     */
    private fun near(location: FootballLocation, reach: Double): List<Runtime> =
        runtimes().filter { distance(it.motion.position, location) <= settings.radius + reach }.toList()

    /**
     * DISABLED wins over everything, and RECOVERING wins over WAITING, so a recovering ball
     * without entities reads as recovering.
     */
    private fun statusOf(runtime: Runtime): FootballBallStatus = when {
        !running || !runtime.field.enabled -> FootballBallStatus.DISABLED
        runtime.recovering -> FootballBallStatus.RECOVERING
        runtime.entities == null -> FootballBallStatus.WAITING
        else -> FootballBallStatus.SPAWNED
    }

    private fun view(runtime: Runtime) = FootballBallFeedbackView(runtime.field, statusOf(runtime), runtime.controller, runtime.goal)

    private fun addField(field: FootballField) {
        // A disabled field still gets a runtime, so status and sync can find it, but it never
        // spawns or ticks.
        val runtime = Runtime(field.id, FootballBallRuntimeKind.FIELD, field)
        fieldRuntimes[field.id] = runtime
        if (field.enabled) respawn(runtime)
    }

    /** The runtime is already unregistered or about to be, so its scheduled work finds it stale. */
    private fun discard(runtime: Runtime) {
        // The hold is ended and its follow task cancelled before the entities go away.
        endHold(runtime)
        runtime.entities?.let(renderer::remove)
        runtime.entities = null
        // Queued shots of a discarded ball are dropped rather than applied to a future ball.
        runtime.shots.clear()
    }

    private fun removeTemporary(runtime: Runtime) {
        // Removes the entry only if it still maps to this runtime, so a newer ball under the same
        // id is left alone.
        temporaryRuntimes.remove(runtime.id, runtime)
        runtime.creatorId?.let { creators.remove(it, runtime.id) }
        clickClaims.removeRuntime(runtime.id)
        discard(runtime)
    }

    /**
     * The runtime policy chooses between respawning and removing, by the ball's kind.
     */
    private fun fault(runtime: Runtime) = when (FootballBallRuntimePolicy.technicalDisposition(runtime.kind)) {
        FootballTechnicalDisposition.RESET -> respawn(runtime)
        FootballTechnicalDisposition.REMOVE -> removeTemporary(runtime)
    }

    /**
     * A new generation at the spawn: every scheduled tick, reset, frame and queued shot of the old
     * one finds itself stale.
     */
    private fun respawn(runtime: Runtime) {
        // Ends any hold first, so a holder's follow task stops and the hold token changes.
        endHold(runtime)
        // The old position lets the renderer move from where the ball was to the spawn.
        val previous = runtime.motion.position
        runtime.generation = sequence.next()
        runtime.goal = null
        runtime.controller = null
        runtime.recovering = false
        runtime.outsideTotal = 0
        runtime.outsidePlay = 0
        runtime.stuckTicks = 0
        // A ball put at its spawn rests until something moves it.
        runtime.motion = FootballBallRuntimeRules.resetState(runtime.field.ballSpawn).copy(sleeping = true)
        runtime.stuckAnchor = runtime.motion.position
        runtime.pose = FootballBallRuntimeRules.resetPose()
        // Movement from before the reset is not replayed against the new ball.
        runtime.cursors = FootballPlayerSnapshotTimeline.baseline(players.values)
        // Cleared so that wake below schedules a fresh tick even while an old one is pending; the
        // old one finds a stale generation and stops.
        runtime.tickScheduled = false
        // Responsive rendering is asked for on a respawn jump, unlike ordinary movement.
        render(runtime, previous, responsive = true)
        wake(runtime)
    }

    private fun endHold(runtime: Runtime) {
        // With no holder there is nothing to end and the hold token stays.
        val holder = runtime.holder ?: return
        runtime.holder = null
        // The new token makes followHold reject the old lease and cancels resets that expected the
        // old token.
        runtime.holdToken = sequence.next()
        // A failure to cancel the task is ignored; the changed token already makes its next run
        // stop.
        runCatching { holder.task.cancel() }
    }

    /** The ball leaves the hand where it is and falls. */
    private fun drop(runtime: Runtime) {
        endHold(runtime)
        wake(runtime)
    }

    private fun carry(runtime: Runtime, player: FootballLocation, yaw: Float) {
        val previous = runtime.motion.position
        // The hold position comes from the player's location, yaw and holding settings; velocity
        // is zeroed so nothing carries over after release.
        runtime.motion = FootballMotionState(FootballBallHolding.center(player, yaw, settings.holding), Vector())
        render(runtime, previous, responsive = false)
    }

    /** Anything a player does to a ball; the policy says whether it keeps a test ball alive. */
    private fun touched(runtime: Runtime, activity: FootballTemporaryBallActivity) {
        // Every touch changes stillToken, which cancels a pending still check, even when the
        // activity does not refresh a test ball.
        runtime.stillToken = sequence.next()
        if (FootballTemporaryBallActivityPolicy.refreshes(activity)) runtime.active = true
    }

    private fun eligible(runtime: Runtime, location: FootballLocation, gameMode: GameMode, allowTotalArea: Boolean) =
        FootballBallInteraction.eligible(runtime.field, location, gameMode, allowTotalArea, FootballBallRuntimePolicy.interactionScope(runtime.kind))

    /** Players may reach a ball that is out of play from anywhere in the total area. */
    private fun outOfPlay(runtime: Runtime): Boolean = runtime.outsidePlay > 0

    /**
     * Checks a shot and queues it for the ball's next tick rather than applying it now.
     */
    private fun intake(runtime: Runtime, request: FootballShotRequest, playerTick: Int): FootballShotSubmission {
        val hitbox = runtime.entities?.hitbox ?: return FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        // The stamp is built before the checks and returned with a rejection as well, so cooldown
        // feedback can be matched to this ball.
        val lifecycle = FootballShotLifecycleStamp.of(serviceGeneration, runtime.id, runtime.generation, hitbox.uniqueId)
        val ball = runtime.motion.position
        val claim = FootballClickClaim(request.playerId, runtime.id, runtime.generation, FootballClickActionFamily.KICK, playerTick)
        val reason = when {
            !running -> FootballShotRejectReason.BALL_UNAVAILABLE
            runtime.matchLocked -> FootballShotRejectReason.MATCH_LOCKED
            !FootballBallInputRules.accepts(runtime.goal, runtime.holder) ->
                if (runtime.goal != null) FootballShotRejectReason.GOAL_LOCKED else FootballShotRejectReason.BALL_HELD
            // A ball that is out of play may be kicked from anywhere in the total area.
            request.world != ball.world || !eligible(runtime, request.location, request.gameMode, outOfPlay(runtime)) ->
                FootballShotRejectReason.PLAYER_INELIGIBLE
            // gap runs from the player's hitbox to the ball's centre, so the radius is subtracted
            // to reach the surface: with radius 0.5 and range 3.0, a gap of 3.4 is accepted and
            // 3.6 is OUT_OF_RANGE.
            gap(request.hitbox, ball) - settings.radius > settings.shoot.range -> FootballShotRejectReason.OUT_OF_RANGE
            // The click claim is recorded only after every other check passes, so a rejected click
            // does not use up the claim.
            !clickClaims.claim(claim) -> FootballShotRejectReason.DEDUPLICATED
            !runtime.shots.offer(FootballAcceptedShot(request, lifecycle)) -> FootballShotRejectReason.QUEUE_FULL
            else -> null
        }
        if (reason != null) return FootballShotSubmission.Rejected(reason, lifecycle)
        // The queued shot is applied in the next tick.
        wake(runtime)
        return FootballShotSubmission.Accepted
    }

    /** The nearest ball the look ray passes through before the clicked block, if any. */
    private fun aimed(aim: FootballAimRequest): Runtime? {
        // The ray may hit either the ball's sphere or the hitbox, whichever reaches further.
        val reach = max(settings.radius, settings.shoot.hitboxWidth / 2.0)
        val eye = aim.eyeLocation
        val look = aim.lookDirection
        return runtimes()
            .filter { it.entities != null && it.motion.position.world == aim.world }
            .mapNotNull { runtime ->
                val ball = runtime.motion.position
                // along is the eye-to-ball vector projected onto the look direction, the distance
                // along the ray to its point nearest the ball.
                val along = (ball.x - eye.x) * look.x + (ball.y - eye.y) * look.y + (ball.z - eye.z) * look.z
                val missX = ball.x - eye.x - look.x * along
                val missY = ball.y - eye.y - look.y * along
                val missZ = ball.z - eye.z - look.z * along
                // miss is the squared distance from the ball's centre to that nearest point.
                val miss = missX * missX + missY * missY + missZ * missZ
                // A ball behind the eye, or one the ray passes more than reach from, is not aimed
                // at.
                if (along < 0.0 || miss > reach * reach) return@mapNotNull null
                // Steps back half a chord to where the ray enters the sphere: with reach 0.5, miss
                // 0.09 (0.3 squared) and along 4.0, entry is 4.0 - 0.4 = 3.6.
                val entry = along - sqrt(reach * reach - miss)
                // A ball entered beyond the clicked block is hidden by that block.
                if (aim.targetDistance != null && entry > aim.targetDistance) null else runtime to entry
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun wake(runtime: Runtime) {
        // A held, goal-locked, disabled or already ticking ball is not scheduled again, and
        // neither is any ball while stopped.
        if (!running || runtime.tickScheduled || runtime.holder != null || runtime.goal != null || !runtime.field.enabled) return
        // Waking counts as activity for a pending still check.
        runtime.stillToken = sequence.next()
        val generation = runtime.generation
        // A missing world or a failed schedule leaves tickScheduled false, so a later wake tries
        // again.
        runtime.tickScheduled = schedule(runtime, 1L) { tick(runtime, generation) }
    }

    private fun schedule(runtime: Runtime, delay: Long, action: () -> Unit): Boolean {
        val position = runtime.motion.position
        // A world that is not loaded means nothing is scheduled.
        val world = module.world(position.world) ?: return false
        // The task runs on the region thread that owns the ball's current position.
        return runCatching { module.runAtBallLocationLater(Location(world, position.x, position.y, position.z), delay, action) }
            .onFailure { module.warnBall("Failed to schedule football ball ${runtime.id}: ${it.message}") }
            .isSuccess
    }

    private fun tick(runtime: Runtime, generation: Long) {
        val after = ArrayList<() -> Unit>()
        // Module callbacks collected by step run after the monitor is released.
        synchronized(monitor) { step(runtime, generation, after) }
        after.forEach { it() }
    }

    private fun step(runtime: Runtime, generation: Long, after: MutableList<() -> Unit>) {
        // Ticks from an earlier generation, a replaced runtime or a stopped service end their loop
        // here.
        if (!current(runtime, generation)) return
        val settings = settings
        val world = module.world(runtime.motion.position.world)
        // With no world, or no entities because the chunk is not loaded or spawning failed, the
        // loop stops; a chunk load or a later wake restarts it.
        if (world == null || !spawned(runtime, world, settings)) {
            runtime.tickScheduled = false
            return
        }
        // Queued kicks are applied before anything else, even when a goal or hold then ends the
        // tick.
        kicks(runtime, world, settings, after)
        // A held or goal-locked ball does not move on its own.
        if (runtime.holder != null || runtime.goal != null) {
            runtime.tickScheduled = false
            return
        }
        val start = runtime.motion.position
        // Sneak stopping runs before the trace, so a stopped ball traces from rest.
        stopping(runtime, world, settings)
        // Kept so that a goal can be credited to whoever touched the ball before this tick's body
        // touch.
        val previousController = runtime.controller
        // Blocks that cannot be read here this tick leave the ball where it is.
        val traced = FootballBallWorldPhysics.trace(world, runtime.motion, settings)
        var segments = traced?.segments.orEmpty()
        var state = traced?.state ?: runtime.motion
        var impact: FootballTouchCandidate? = null
        var acceptedSegments = 0
        // A body touch is looked for only when the trace succeeded.
        val touch = if (traced == null) null else bodyTouch(runtime, segments, settings)
        // Players still moving near the ball keep it ticking, so each of their steps is watched.
        val playersMoving = players.values.any { tracked ->
            val player = FootballPlayerSnapshotTimeline.forRuntime(tracked, runtime.cursors[tracked.snapshot.playerId])
            player.previous != player.current && distance(player.current, start) <= settings.radius + PLAYER_REACH
        }
        // Cursors advance after this tick's movement was used, so the next tick sees only newer
        // steps.
        runtime.cursors = FootballPlayerSnapshotTimeline.advance(runtime.cursors, players.values)
        if (traced != null && touch != null) {
            // The tick is cut at the touch and the rest of it runs with the pushed velocity.
            val index = segments.indexOfLast { it.startTime <= touch.impactTime }.coerceAtLeast(0)
            val head = segments.take(index) + segments[index].clippedAt(touch.impactTime)
            // The push starts from the velocity the ball had on the clipped segment.
            val pushed = push(segments[index].velocity, touch, settings)
            // Only the tick's remaining fraction is simulated after the touch; if this fails the
            // touch is dropped and the original trace stands.
            FootballBallWorldPhysics.continuePrepared(
                world,
                FootballMotionState(head.last().end, pushed, traced.prepared.grounded),
                settings,
                1.0 - touch.impactTime,
            )?.let { rest ->
                val span = 1.0 - touch.impactTime
                // The rest runs on its own 0 to 1 time scale and is mapped back: with impact 0.5,
                // a rest time of 0.2 becomes 0.5 + 0.2 × 0.5 = 0.6.
                segments = head + rest.segments.map {
                    it.copy(startTime = touch.impactTime + it.startTime * span, endTime = touch.impactTime + it.endTime * span)
                }
                state = rest.state
                impact = touch
                acceptedSegments = head.size
                runtime.controller = FootballController(touch.playerId, touch.playerName, FootballTouchKind.BODY)
                touched(runtime, FootballTemporaryBallActivity.BODY_TOUCH)
            }
        }
        // Non-finite position or velocity is a technical fault: a field ball respawns, a test ball
        // is removed.
        if (!FootballBallPhysics.isFinite(state.position, state.velocity)) {
            fault(runtime)
            return
        }
        var scored: FootballGoalLock? = null
        // Goals are looked for only on balls with a field lifecycle.
        if (FootballBallRuntimePolicy.supportsFieldLifecycle(runtime.kind)) {
            FootballGoalDetector.firstEntry(runtime.field, segments)?.let { entry ->
                segments = FootballGoalDetector.throughEntry(segments, entry)
                state = FootballMotionState(entry.position, Vector())
                // A touch after the ball crossed into the goal neither moved it nor scored.
                val scorer = impact
                    ?.takeIf { FootballGoalAttribution.impactAtOrBeforeEntry(entry, it.impactTime, acceptedSegments) }
                    ?.let { runtime.controller }
                    ?: previousController
                // The scorer becomes the controller shown in feedback.
                runtime.controller = scorer
                // The fresh goal token lets the scheduled goal reset tell this goal from later
                // events.
                runtime.goalToken = sequence.next()
                scored = FootballGoalLock(entry.scoringSide, scorer, runtime.goalToken)
            }
        }
        runtime.motion = state
        // The pose rolls through each segment's displacement, so a touched tick rolls through both
        // parts of its path.
        if (settings.rollingEnabled) {
            runtime.pose = segments.fold(runtime.pose) { pose, segment ->
                pose.rolled(segment.displacement, settings.radius, settings.rollingSpeedMultiplier)
            }
        }
        // Entities are moved only when the ball moved.
        if (state.position != start) render(runtime, start, responsive = false)
        // A goal ends the tick loop; announceGoal schedules the reset that brings the ball back.
        scored?.let { goal ->
            runtime.goal = goal
            runtime.tickScheduled = false
            announceGoal(runtime, goal, world, settings, after)
            return
        }
        // Out-of-play and stuck tracking runs only for field balls that are not already
        // recovering.
        if (FootballBallRuntimePolicy.supportsFieldLifecycle(runtime.kind) && !runtime.recovering) track(runtime, settings, after)
        // While a ball is counting ticks outside an area the loop keeps running, so the count can
        // reach its recovery threshold.
        val grace = !runtime.recovering && (runtime.outsidePlay > 0 || runtime.outsideTotal > 0)
        if (
            FootballTickContinuationPolicy.shouldContinue(
                runtime.kind,
                state.sleeping,
                playersMoving,
                grace,
                runtime.shots.isNotEmpty,
            )
        ) {
            // Keeps the same generation, so a respawn in between stops this loop.
            runtime.tickScheduled = schedule(runtime, 1L) { tick(runtime, generation) }
        } else {
            runtime.tickScheduled = false
            // A ball that stops ticking may still be returned to its spawn after lying still.
            scheduleStillCheck(runtime, settings)
        }
    }

    /** Entities are spawned on the ball's own region thread, once its chunk is loaded. */
    private fun spawned(runtime: Runtime, world: World, settings: FootballBallSettings): Boolean {
        // Existing entities are reused; spawning happens only once.
        if (runtime.entities != null) return true
        val position = runtime.motion.position
        // Spawning waits for the ball's own chunk; step retries on the next wake.
        if (!world.isChunkLoaded(chunk(position.x), chunk(position.z))) return false
        // A failed spawn is logged and leaves entities null, so the ball stays WAITING.
        runtime.entities = runCatching {
            renderer.spawn(Location(world, position.x, position.y, position.z), settings, runtime.pose, runtime.field.ballSkin, runtime.profile)
        }.onFailure { module.warnBall("Failed to spawn football ball ${runtime.id}: ${it.message}") }.getOrNull()
        return runtime.entities != null
    }

    private fun kicks(runtime: Runtime, world: World, settings: FootballBallSettings, after: MutableList<() -> Unit>) {
        if (!runtime.shots.isNotEmpty) return
        // Drains the whole queue at once, in the order the shots were accepted.
        val shots = generateSequence { runtime.shots.poll() }.toList()
        val now = monotonicMillis()
        val hitboxId = runtime.entities?.hitbox?.uniqueId
        // Each shot is checked again against the present state, so a shot queued before a respawn,
        // a stop, a match lock, a hold or a goal is not applied.
        val result = FootballKickBatchProcessor.apply(runtime.motion.velocity, shots, now, settings, runtime.cooldowns) { shot ->
            FootballAcceptedShotPolicy.rejectReason(
                shot,
                running,
                runtime.generation,
                hitboxId,
                ownerMatches = shot.lifecycle.serviceGeneration == serviceGeneration &&
                    shot.lifecycle.fieldId == runtime.id &&
                    !runtime.matchLocked,
                holderPresent = runtime.holder != null,
                goalLocked = runtime.goal != null,
            ) == null
        }
        // Expired cooldowns are pruned after the batch has read them.
        runtime.cooldowns.pruneExpired(now)
        result.outcomes.forEach { outcome ->
            val request = outcome.shot.request
            // A shot that met a player or global cooldown sends its deadline back to the player
            // once the monitor is released.
            val cooldownUntil = when (outcome) {
                is FootballKickAttemptOutcome.Applied -> {
                    runtime.controller = FootballController(request.playerId, request.name, FootballTouchKind.SHOT)
                    touched(runtime, FootballTemporaryBallActivity.SHOT)
                    null
                }
                is FootballKickAttemptOutcome.PlayerCooldown -> outcome.deadlineMillis
                is FootballKickAttemptOutcome.GlobalCooldown -> outcome.deadlineMillis
                else -> null
            }
            cooldownUntil?.let { deadline ->
                after += { module.sendKickCooldown(request.playerId, deadline, outcome.shot.lifecycle, request.feedbackGeneration) }
            }
        }
        // With no applied shot the velocity is left as it was.
        if (result.lastSuccessful == null) return
        // Any applied kick wakes the ball from sleeping.
        runtime.motion = runtime.motion.copy(velocity = result.velocity, sleeping = false)
        val position = runtime.motion.position
        // A single kick sound plays per tick, however many shots were applied.
        after += { module.playBallKick(Location(world, position.x, position.y, position.z), settings.kickSound) }
    }

    /** A sneaking player next to a low, moving ball stops it on the ground below. */
    private fun stopping(runtime: Runtime, world: World, settings: FootballBallSettings) {
        // A resting ball or a match-locked ball cannot be stopped.
        if (!settings.stopping.enabled || runtime.matchLocked || runtime.motion.sleeping) return
        val ball = runtime.motion.position
        // The first sneaking player found who is in the ball's world, no lower than
        // maxBallCenterHeight below its centre, touching it within 0.5 blocks and eligible stops
        // it.
        val stopper = players.values.map { it.snapshot }.firstOrNull {
            it.sneaking && it.world == ball.world &&
                ball.y - it.current.y <= settings.stopping.maxBallCenterHeight &&
                touches(ball, it.current, settings, STOP_REACH) &&
                eligible(runtime, it.current, it.gameMode, outOfPlay(runtime))
        } ?: return
        // If no ground is found below, the ball keeps moving and nobody is credited.
        runtime.motion = FootballBallWorldPhysics.stopAtGround(world, runtime.motion, settings) ?: return
        runtime.controller = FootballController(stopper.playerId, stopper.playerName, FootballTouchKind.STOPPING)
        touched(runtime, FootballTemporaryBallActivity.STOPPING)
    }

    /**
     * The walking or sprinting player who first runs into the ball along this tick's path; when
     * several do, the attribution rule picks one.
     */
    private fun bodyTouch(runtime: Runtime, segments: List<FootballMotionSegment>, settings: FootballBallSettings): FootballTouchCandidate? {
        // A match-locked ball takes no body pushes.
        if (runtime.matchLocked || segments.isEmpty()) return null
        // Test points are each segment's start plus the end of the last, with tick times from 0 to
        // 1.
        val points = segments.map { it.start to it.startTime } + (segments.last().end to segments.last().endTime)
        val candidates = players.values.mapNotNull { tracked ->
            val player = FootballPlayerSnapshotTimeline.forRuntime(tracked, runtime.cursors[tracked.snapshot.playerId])
            val dx = player.current.x - player.previous.x
            val dy = player.current.y - player.previous.y
            val dz = player.current.z - player.previous.z
            // A sneaking player, a player in another world or a step under 1.0e-6 or over 2.0
            // blocks horizontally pushes nothing.
            if (player.sneaking || player.world != runtime.motion.position.world || hypot(dx, dz) !in 1.0e-6..MAX_PLAYER_STEP) {
                return@mapNotNull null
            }
            if (!eligible(runtime, player.current, player.gameMode, outOfPlay(runtime))) return@mapNotNull null
            for ((ball, time) in points) {
                // The player's feet are placed along their step at the same tick time as the ball
                // point.
                val feet = player.previous.copy(x = player.previous.x + dx * time, y = player.previous.y + dy * time, z = player.previous.z + dz * time)
                if (!touches(ball, feet, settings, 0.0)) continue
                val direction = Vector(ball.x - feet.x, 0.0, ball.z - feet.z)
                // When the feet sit right under the ball's centre, the player's own movement gives
                // the push direction.
                if (direction.lengthSquared() < 1.0e-9) direction.setX(dx).setZ(dz)
                direction.normalize()
                // Only movement toward the ball pushes it.
                val influence = dx * direction.x + dz * direction.z
                // The earliest touching point decides; a player moving away from the ball there is
                // dropped and later points are not tried.
                return@mapNotNull if (influence > 0.0) {
                    FootballTouchCandidate(player.playerId, player.playerName, influence, direction, time)
                } else {
                    null
                }
            }
            null
        }
        return FootballTouchAttribution.chooseBody(candidates)
    }

    /**
     * Dribbling: the ball's speed along the push is pulled up toward the player's (limited per
     * tick), then the walk or sprint impulse is added.
     */
    private fun push(velocity: Vector, touch: FootballTouchCandidate, settings: FootballBallSettings): Vector {
        val movement = settings.movement
        val along = velocity.x * touch.direction.x + velocity.z * touch.direction.z
        // Pulls the ball's speed along the push up toward the player's scaled speed: influence 0.3
        // × multiplier 1.2 = 0.36 target, minus 0.1 already along gives 0.26, which a max change
        // of 0.2 cuts to 0.2; a faster ball gets 0.
        val change = (touch.horizontalInfluence * movement.controlSpeedMultiplier - along).coerceIn(0.0, movement.controlMaxSpeedChange)
        val controlled = FootballBallPhysics.addHorizontalImpulse(velocity, touch.direction, change, settings.physics)
        // Sprinting is read from the latest snapshot and gives the larger impulse.
        val sprinting = players[touch.playerId]?.snapshot?.sprinting == true
        return FootballBallPhysics.addHorizontalImpulse(
            controlled,
            touch.direction,
            if (sprinting) movement.sprintImpulse else movement.walkImpulse,
            settings.physics,
        )
    }

    /** The ball's sphere against a player's cylinder, widened by margin. */
    private fun touches(ball: FootballLocation, feet: FootballLocation, settings: FootballBallSettings, margin: Double): Boolean =
        hypot(ball.x - feet.x, ball.z - feet.z) < settings.radius + settings.movement.playerRadius + margin &&
            ball.y + settings.radius > feet.y &&
            ball.y - settings.radius < feet.y + settings.movement.playerHeight

    /** Counts ticks out of play, outside the total area and without progress, and starts a recovery. */
    private fun track(runtime: Runtime, settings: FootballBallSettings, after: MutableList<() -> Unit>) {
        val field = runtime.field
        val position = runtime.motion.position
        val recovery = settings.recovery
        // Counts consecutive ticks with the ball's sphere outside the total area; the rules reset
        // the count once it is back.
        runtime.outsideTotal = FootballBallRuntimeRules.outsideTicks(
            runtime.outsideTotal,
            FootballBallBounds.intersectsTotal(field, position, settings.radius),
        )
        // The same sphere test, with the play area standing in for the total area.
        runtime.outsidePlay = FootballBallRuntimeRules.outsideTicks(
            runtime.outsidePlay,
            FootballBallBounds.intersectsTotal(field.copy(totalArea = field.playArea), position, settings.radius),
        )
        // A sleeping ball, or one that moved at least stuckProgressDistance from its anchor,
        // restarts the stuck count from its current position.
        if (runtime.motion.sleeping || distance(position, runtime.stuckAnchor) >= recovery.stuckProgressDistance) {
            runtime.stuckAnchor = position
            runtime.stuckTicks = 0
        } else {
            runtime.stuckTicks++
        }
        // Out of play outranks stuck when both thresholds are reached in the same tick.
        val reason = when {
            // Leaving the total area is also out of play, only sooner.
            FootballBallRuntimeRules.shouldRecover(runtime.outsideTotal, recovery.totalAreaTicks) ||
                FootballBallRuntimeRules.shouldRecover(runtime.outsidePlay, recovery.playAreaTicks) ->
                FootballRecoveryReason.OUT_OF_PLAY
            runtime.stuckTicks >= recovery.stuckTicks -> FootballRecoveryReason.STUCK
            else -> return
        }
        recover(runtime, reason, settings, after)
    }

    /** Announces the recovery now and returns the ball after ball.recovery-delay-ticks, unless a goal or reset came first. */
    private fun recover(runtime: Runtime, reason: FootballRecoveryReason, settings: FootballBallSettings, after: MutableList<() -> Unit>) {
        // Set at once, so tracking and still checks stop until the respawn clears it.
        runtime.recovering = true
        val field = runtime.field
        val controller = runtime.controller
        val matchGeneration = runtime.matchGeneration
        // The reset is cancelled by a respawn or by a goal scored after this point.
        val expectation = FootballBallResetExpectation(runtime.generation, goalToken = runtime.goalToken)
        after += {
            module.announceBallRecovery(field, reason, controller, matchGeneration) {
                synchronized(monitor) { current(runtime, expectation.generation) }
            }
        }
        // The ball keeps its current state until the delayed reset runs.
        schedule(runtime, settings.recoveryDelayTicks) { resetIf(runtime, expectation) }
    }

    private fun announceGoal(runtime: Runtime, goal: FootballGoalLock, world: World, settings: FootballBallSettings, after: MutableList<() -> Unit>) {
        val field = runtime.field
        val position = runtime.motion.position
        val matchGeneration = runtime.matchGeneration
        after += {
            module.announceBallGoal(field, goal, Location(world, position.x, position.y, position.z), settings.feedback, matchGeneration) {
                // The announcement stays valid only while this same goal lock is still on the
                // registered ball.
                synchronized(monitor) { registered(runtime) && runtime.goal === goal }
            }
        }
        // The reset only proceeds while the ball is in the same generation and the goal token is
        // unchanged.
        val expectation = FootballBallResetExpectation(runtime.generation, goalToken = goal.token)
        schedule(runtime, settings.goal.resetDelayTicks) { resetIf(runtime, expectation) }
    }

    /** A field ball left lying away from its spawn is returned once it has lain still long enough. */
    private fun scheduleStillCheck(runtime: Runtime, settings: FootballBallSettings) {
        // Test balls and recovering field balls get no still check.
        if (!FootballBallRuntimePolicy.supportsFieldLifecycle(runtime.kind) || runtime.recovering) return
        // A ball resting within spawnSafeRadius of its spawn is left where it is.
        if (distance(runtime.motion.position, runtime.field.ballSpawn) <= settings.recovery.spawnSafeRadius) return
        // Any touch or wake changes stillToken and cancels this check; the check also needs the
        // ball not to be ticking when it fires.
        val expectation = FootballBallResetExpectation(runtime.generation, stillToken = runtime.stillToken, requireNoScheduledTick = true)
        schedule(runtime, settings.recovery.stillTicks) {
            val after = ArrayList<() -> Unit>()
            synchronized(monitor) {
                if (current(runtime, expectation.generation) && !runtime.recovering && accepts(runtime, expectation)) {
                    // The settings in force when the check fires are used, not the ones captured
                    // when it was scheduled.
                    recover(runtime, FootballRecoveryReason.IDLE, this.settings, after)
                }
            }
            after.forEach { it() }
        }
    }

    private fun resetIf(runtime: Runtime, expectation: FootballBallResetExpectation) {
        synchronized(monitor) {
            // The respawn happens only if every expected generation and token still matches.
            if (running && registered(runtime) && accepts(runtime, expectation)) respawn(runtime)
        }
    }

    /**
     * Compares the ball's present generation, tokens and tick flag with what the scheduled work
     * expected.
     */
    private fun accepts(runtime: Runtime, expectation: FootballBallResetExpectation): Boolean =
        FootballBallResetRules.accepts(
            runtime.generation,
            runtime.stillToken,
            runtime.goalToken,
            runtime.holdToken,
            expectation,
            runtime.tickScheduled,
        )

    /** A test ball without refreshing activity for its idle timeout is removed. */
    private fun scheduleIdleCheck(runtime: Runtime) {
        // With a timeout of 100 ticks, five quiet checks in a row (20, 40, 60, 80, 100) remove the
        // ball; any refreshing activity before a check brings the count back to zero.
        schedule(runtime, IDLE_CHECK_TICKS) {
            synchronized(monitor) {
                if (!running || !registered(runtime)) return@synchronized
                if (runtime.active) {
                    runtime.active = false
                    runtime.idleTicks = 0L
                } else {
                    runtime.idleTicks += IDLE_CHECK_TICKS
                }
                // The count is tested even after a reset to zero, so a timeout of 0 or less
                // removes the ball at its first check.
                if (runtime.idleTicks >= runtime.idleTimeoutTicks) removeTemporary(runtime) else scheduleIdleCheck(runtime)
            }
        }
    }

    private fun render(runtime: Runtime, previous: FootballLocation, responsive: Boolean) {
        val handle = runtime.entities ?: return
        // Each frame takes a fresh sequence number; the pose goes with it only when rolling is
        // enabled.
        val frame = FootballRenderFrame(
            runtime.id,
            runtime.generation,
            sequence.next(),
            previous,
            runtime.motion.position,
            runtime.pose.takeIf { settings.rollingEnabled },
            responsive,
        )
        // The renderer asks before showing a frame whether the same handle and generation are
        // still current.
        renderer.render(handle, frame, settings) { shown ->
            synchronized(monitor) { runtime.entities === handle && runtime.generation == shown.generation }
        }
    }

    private fun chunk(coordinate: Double): Int = floor(coordinate).toInt() shr 4

    private fun distance(a: FootballLocation, b: FootballLocation): Double =
        if (a.world != b.world) Double.POSITIVE_INFINITY else sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z))

    /** Distance from a player's bounding box to the ball's centre. */
    private fun gap(box: FootballBounds, ball: FootballLocation): Double {
        // Per-axis distance outside the box, zero inside it: a box from x 0 to 1 with the ball at
        // x 1.5 gives dx 0.5.
        val dx = maxOf(box.minX - ball.x, 0.0, ball.x - box.maxX)
        val dy = maxOf(box.minY - ball.y, 0.0, ball.y - box.maxY)
        val dz = maxOf(box.minZ - ball.z, 0.0, ball.z - box.maxZ)
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * Used for kick cooldowns and their deadlines, so wall-clock changes do not move them.
     */
    private fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L
}
