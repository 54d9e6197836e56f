/*
 * Turns Bukkit player, entity, chunk and block events into calls on FootballModule. Movement,
 * join, sneak and game-mode events send player snapshots and dash locations. Quit, death, world
 * changes and switching to spectator clear the player's held ball and tracking. Clicks and attacks
 * first try to release a held ball. Otherwise they become kicks, passes or holds, either on a ball
 * hitbox entity or as aimed shots from a plain interact. Observing handlers run at MONITOR. Input
 * handlers run at HIGHEST so they can cancel the vanilla effect.
 */
package moe.torrolin.football

import org.bukkit.GameMode
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityRemoveEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerGameModeChangeEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerSwapHandItemsEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.event.player.PlayerToggleSneakEvent
import org.bukkit.event.world.ChunkLoadEvent
import org.bukkit.inventory.EquipmentSlot

/**
 * One instance owns the right-click deduplicator state, so every right-click path must go through
 * this listener's handleRightClick.
 */
internal class FootballBallListener(
    private val module: FootballModule
) : Listener {
    /**
     * Keeps per-player claim state. onQuit removes one player's state, and clearTransientInputs
     * wipes it all.
     */
    private val rightClickDeduplicator = FootballRightClickDeduplicator()

    /**
     * No ignoreCancelled, so the module hears about every chunk load by world name and chunk x/z.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onChunkLoad(event: ChunkLoadEvent) {
        module.onBallChunkLoad(event.world.name, event.chunk.x, event.chunk.z)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onEntityRemove(event: EntityRemoveEvent) {
        module.onBallEntityRemoved(event.entity, event.cause)
    }

    /**
     * ignoreCancelled keeps cancelled moves out of the tracking, so the module only sees positions
     * the player actually reached.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val to = event.to
        if (event is PlayerTeleportEvent) {
            val location = FootballLocation.from(to)
            module.updateBallPlayer(snapshot(event.player, location, location))
            module.updateDashPlayerLocation(event.player.uniqueId, to)
            return
        }
        // Pure head rotation within the same world does not change the tracked position
        if (
            event.from.world == to.world &&
            event.from.x == to.x &&
            event.from.y == to.y &&
            event.from.z == to.z
        ) {
            return
        }
        // A real step is sent with both ends. For example, from x=10.0 to x=10.3 gives a snapshot
        // whose previous and current differ by 0.3 on x.
        module.updateBallPlayer(
            snapshot(
                event.player,
                FootballLocation.from(event.from),
                FootballLocation.from(to)
            )
        )
        module.updateDashPlayerLocation(event.player.uniqueId, to)
    }

    /**
     * Seeds tracking on join, with the join location as both previous and current.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        val location = FootballLocation.from(event.player.location)
        module.updateBallPlayer(snapshot(event.player, location, location))
        module.updateDashPlayerLocation(event.player.uniqueId, event.player.location)
    }

    /**
     * event.isSneaking is the new state, so it is passed explicitly in place of the snapshot
     * default of player.isSneaking.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onToggleSneak(event: PlayerToggleSneakEvent) {
        val location = FootballLocation.from(event.player.location)
        module.updateBallPlayerSneaking(
            snapshot(event.player, location, location, event.isSneaking)
        )
    }

    /**
     * Clears the held ball, ball tracking and dash tracking for the old world, then registers a
     * fresh snapshot. The dash location is only restored by a later move or teleport.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onWorldChange(event: PlayerChangedWorldEvent) {
        module.resetHeldBall(event.player.uniqueId)
        module.removeBallPlayer(event.player.uniqueId)
        module.removeDashPlayer(event.player.uniqueId)
        val location = FootballLocation.from(event.player.location)
        module.updateBallPlayer(snapshot(event.player, location, location))
    }

    /**
     * The snapshot is built by hand with newGameMode, because the player's own gameMode is still
     * the old mode while this event runs. Switching to spectator also drops any held ball and
     * tracking first.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onGameModeChange(event: PlayerGameModeChangeEvent) {
        if (event.newGameMode == GameMode.SPECTATOR) {
            module.resetHeldBall(event.player.uniqueId)
            module.removeBallPlayer(event.player.uniqueId)
        }
        val location = FootballLocation.from(event.player.location)
        module.updateBallPlayer(
            FootballPlayerSnapshot(
                playerId = event.player.uniqueId,
                playerName = event.player.name,
                world = event.player.world.name,
                previous = location,
                current = location,
                sprinting = event.player.isSprinting,
                sneaking = event.player.isSneaking,
                gameMode = event.newGameMode,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    /**
     * Also drops the player's deduplicator state, so nothing is kept per player after they leave.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        rightClickDeduplicator.removePlayer(event.player.uniqueId)
        module.resetHeldBall(event.player.uniqueId)
        module.removeBallPlayer(event.player.uniqueId)
        module.removeDashPlayer(event.player.uniqueId)
    }

    /**
     * claimDashInput returning null leaves the hand swap untouched. A non-null claim means the key
     * press is used as a dash, so the swap itself is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onSwapHands(event: PlayerSwapHandItemsEvent) {
        val claim = module.claimDashInput(event.player) ?: return
        event.isCancelled = true
        module.submitDash(event.player.uniqueId, claim)
    }

    /**
     * Runs at HIGHEST without ignoreCancelled, so held ball, ball tracking and dash tracking are
     * cleared whenever the event fires.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDeath(event: PlayerDeathEvent) {
        module.resetHeldBall(event.entity.uniqueId)
        module.removeBallPlayer(event.entity.uniqueId)
        module.removeDashPlayer(event.entity.uniqueId)
    }

    /**
     * A right click on a ball hitbox is routed to the shared handler. A right click on any other
     * entity with the main hand places a held ball and cancels the interaction.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInteractAtEntity(event: PlayerInteractAtEntityEvent) {
        if (module.isBallHitbox(event.rightClicked)) {
            handleRightClick(event, FootballRightClickEventPath.INTERACT_AT)
        } else if (releaseHeldBallOnRightClick(event.player, event.hand)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInteractEntity(event: PlayerInteractEntityEvent) {
        // Interact-at events are handled separately in onInteractAtEntity
        if (event is PlayerInteractAtEntityEvent) return
        // Same split as onInteractAtEntity, tagged with a different path so the deduplicator can
        // tell the two routes apart.
        if (module.isBallHitbox(event.rightClicked)) {
            handleRightClick(event, FootballRightClickEventPath.INTERACT_ENTITY)
        } else if (releaseHeldBallOnRightClick(event.player, event.hand)) {
            event.isCancelled = true
        }
    }

    /**
     * Off-hand interacts are ignored entirely, and so are clicks made with the referee tool.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.hand != EquipmentSlot.HAND) return
        if (module.isRefereeTool(event.item)) return
        // Left clicks mean THROW, right clicks mean PLACE, and any other action, such as physical,
        // stops here.
        val action = when (event.action) {
            Action.LEFT_CLICK_AIR,
            Action.LEFT_CLICK_BLOCK -> FootballReleaseAction.THROW
            Action.RIGHT_CLICK_AIR,
            Action.RIGHT_CLICK_BLOCK -> FootballReleaseAction.PLACE
            else -> return
        }
        // Releasing a held ball takes priority: block and item use are denied and no shot is
        // tried.
        if (module.releaseHeldBall(event.player, action)) {
            event.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY)
            event.setUseItemInHand(org.bukkit.event.Event.Result.DENY)
            return
        }
        // A null aim, from an interaction point in another world, means no shot or hold is
        // attempted.
        val request = aimRequest(event) ?: return
        val heldItem = event.player.inventory.itemInMainHand.type
        val handled = when (action) {
            // With no ball held, a left click becomes a power shot built from the eye position and
            // look direction.
            FootballReleaseAction.THROW -> {
                val shotRequest = shotRequest(event.player, FootballKickAction.POWER_SHOT)
                module.shootCompensatedBall(
                    request,
                    shotRequest,
                    event.player.ticksLived
                ) is FootballShotSubmission.Accepted
            }
            FootballReleaseAction.PLACE -> {
                // A right click asks the module which action applies for a main-hand click with
                // the current item.
                when (module.rightClickDecision(true, heldItem)) {
                    FootballRightClickDecision.PASS -> {
                        val shotRequest = shotRequest(event.player, FootballKickAction.PASS)
                        module.shootCompensatedBall(
                            request,
                            shotRequest,
                            event.player.ticksLived
                        ) is FootballShotSubmission.Accepted
                    }
                    FootballRightClickDecision.LEGACY_HOLD,
                    FootballRightClickDecision.REQUIRED_ITEM_HOLD ->
                        module.holdCompensatedBall(
                            request,
                            event.player,
                            heldItem
                        ) is FootballHoldAttempt.Held
                    // CANCEL_ONLY counts as unhandled, so this interact is not consumed. This
                    // differs from handleRightClick, which cancels before deciding.
                    FootballRightClickDecision.CANCEL_ONLY -> false
                }
            }
        }
        // The event is consumed only when the module accepted the shot or the hold.
        if (handled) consume(event)
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onAttack(event: EntityDamageByEntityEvent) {
        // Only direct player damage counts, and any such hit first tries to throw a held ball.
        val player = event.damager as? Player ?: return
        if (module.releaseHeldBall(player, FootballReleaseAction.THROW)) {
            event.isCancelled = true
            return
        }
        // Damage to a ball hitbox is always cancelled and turned into a left-click kick.
        if (!module.isBallHitbox(event.entity)) return
        event.isCancelled = true
        requestKick(event.entity, player, FootballKickInputPolicy.leftClickAction())
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onBlockBreak(event: BlockBreakEvent) {
        // Hands the changed block's location to wakeBallNear. Placing a block does the same.
        module.wakeBallNear(event.block.location)
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onBlockPlace(event: BlockPlaceEvent) {
        module.wakeBallNear(event.block.location)
    }

    /**
     * Wipes every deduplicator claim and the module's kick feedback at once.
     */
    internal fun clearTransientInputs() {
        rightClickDeduplicator.clear()
        module.clearKickFeedback()
    }

    /**
     * The && short-circuits, so an off-hand click never calls releaseHeldBall.
     */
    private fun releaseHeldBallOnRightClick(player: Player, hand: EquipmentSlot): Boolean {
        return hand == EquipmentSlot.HAND &&
            module.releaseHeldBall(player, FootballReleaseAction.PLACE)
    }

    /**
     * Cancels both hands' events on a ball hitbox, but only the main hand goes on to act.
     */
    private fun handleRightClick(event: PlayerInteractEntityEvent, path: FootballRightClickEventPath) {
        if (!module.isBallHitbox(event.rightClicked)) return
        event.isCancelled = true
        if (event.hand != EquipmentSlot.HAND) return
        // begin gives a claim keyed by player, entity, tick and path, or null, which ends
        // handling.
        val claim = rightClickDeduplicator.begin(
            eventPlayer = event.player.uniqueId,
            entityId = event.rightClicked.uniqueId,
            tickLived = event.player.ticksLived,
            path = path
        ) ?: return
        val heldItem = event.player.inventory.itemInMainHand.type
        val decision = module.rightClickDecision(
            mainHand = true,
            mainHandMaterial = heldItem
        )
        // A decision with no action, or a claim that accept refuses for that action, stops before
        // anything is done to the ball.
        val requestedAction = decision.action() ?: return
        if (!rightClickDeduplicator.accept(claim, requestedAction)) return
        when (decision) {
            FootballRightClickDecision.PASS -> requestKick(
                event.rightClicked,
                event.player,
                FootballKickAction.PASS
            )
            // A legacy hold ignores the result, while a required-item hold reports rejections to
            // the player.
            FootballRightClickDecision.LEGACY_HOLD -> module.holdBall(
                entity = event.rightClicked,
                player = event.player,
                heldItem = heldItem,
                tickLived = event.player.ticksLived
            )
            FootballRightClickDecision.REQUIRED_ITEM_HOLD -> {
                when (
                    val attempt = module.holdBall(
                        entity = event.rightClicked,
                        player = event.player,
                        heldItem = heldItem,
                        tickLived = event.player.ticksLived
                    )
                ) {
                    is FootballHoldAttempt.Held -> Unit
                    is FootballHoldAttempt.Rejected -> {
                        // DEDUPLICATED rejections stay silent, so repeated clicks do not repeat
                        // the rejection message.
                        if (attempt.reason != FootballHoldRejectReason.DEDUPLICATED) {
                            module.sendHoldingRejected(event.player, attempt.reason)
                        }
                    }
                }
            }
            FootballRightClickDecision.CANCEL_ONLY -> Unit
        }
    }

    private fun requestKick(entity: org.bukkit.entity.Entity, player: Player, action: FootballKickAction) {
        // The generation is read once and shared by the request and any rejection message, so both
        // refer to the same feedback generation.
        val generation = module.kickFeedbackGeneration(player.uniqueId)
        val request = shotRequest(player, action, generation)
        val submission = module.shootBall(entity, request, player.ticksLived)
        if (submission is FootballShotSubmission.Rejected) {
            module.sendKickRejected(player.uniqueId, submission.reason, submission.lifecycle, generation)
        }
    }

    /**
     * The default generation is read at call time from the module.
     */
    private fun shotRequest(
        player: Player,
        action: FootballKickAction,
        feedbackGeneration: FootballKickFeedbackGeneration =
            module.kickFeedbackGeneration(player.uniqueId)
    ): FootballShotRequest {
        // Position, yaw, hotbar slot and bounding box are captured at the moment of the call.
        val location = player.location
        val box = player.boundingBox
        return FootballShotRequest(
            playerId = player.uniqueId,
            name = player.name,
            world = location.world.name,
            location = FootballLocation.from(location),
            yaw = location.yaw,
            gameMode = player.gameMode,
            timestampMillis = System.currentTimeMillis(),
            action = action,
            hotbarSlot = player.inventory.heldItemSlot,
            hitbox = FootballBounds(
                minX = box.minX,
                minY = box.minY,
                minZ = box.minZ,
                maxX = box.maxX,
                maxY = box.maxY,
                maxZ = box.maxZ
            ),
            feedbackGeneration = feedbackGeneration
        )
    }

    /**
     * targetDistance stays null when there is no interaction point, as on an air click.
     */
    private fun aimRequest(event: PlayerInteractEvent): FootballAimRequest? {
        val eyeLocation = event.player.eyeLocation
        val direction = eyeLocation.direction
        val interactionPoint = event.interactionPoint
        // An interaction point in another world makes the aim unusable
        val targetDistance = interactionPoint?.let { point ->
            if (point.world != eyeLocation.world) return null
            point.distance(eyeLocation)
        }
        return FootballAimRequest(
            world = eyeLocation.world.name,
            eyeLocation = FootballLocation.from(eyeLocation),
            lookDirection = FootballAimVector(direction.x, direction.y, direction.z),
            targetDistance = targetDistance
        )
    }

    /**
     * Cancels the event and denies both block use and item use.
     */
    private fun consume(event: PlayerInteractEvent) {
        event.isCancelled = true
        event.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY)
        event.setUseItemInHand(org.bukkit.event.Event.Result.DENY)
    }

    /**
     * The world comes from current, not from the player, so a snapshot always matches its current
     * location.
     */
    private fun snapshot(
        player: Player,
        previous: FootballLocation,
        current: FootballLocation,
        isSneaking: Boolean = player.isSneaking
    ) = FootballPlayerSnapshot(
        playerId = player.uniqueId,
        playerName = player.name,
        world = current.world,
        previous = previous,
        current = current,
        sprinting = player.isSprinting,
        sneaking = isSneaking,
        gameMode = player.gameMode,
        updatedAtMillis = System.currentTimeMillis()
    )
}
