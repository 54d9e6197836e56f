/*
 * Runs the in-game selection of football field regions: a guided creation session per player,
 * walked through stages, and a free two-point manual selection, both driven by clicks with a
 * marked golden hoe. Per-player state sits in concurrent maps keyed by UUID, and each field id is
 * locked to one creator while its session runs. start() sets the tool key and a repeating global
 * timer that expires idle state and draws particle outlines. confirm and back move a session
 * between stages; confirming at REVIEW creates the field, then finish releases the lock and bar
 * and briefly previews the result.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Color
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FootballSelectionService(private val module: FootballModule) : Listener {
    /**
     * Manual selections, one per player, kept apart from sessions; refreshAll drops an entry once
     * its touchedAt is more than MANUAL_PREVIEW_MILLIS old.
     */
    private val selections = ConcurrentHashMap<UUID, FootballSelection>()
    /**
     * Session objects are replaced whole on every step, because select, selectSpawn, advance and
     * back return a new session that must be stored back here.
     */
    private val sessions = ConcurrentHashMap<UUID, FootballCreationSession>()
    /**
     * Claimed with putIfAbsent so a second player cannot open a session for the same id; released
     * with remove(key, value) so only the owning player's UUID frees it.
     */
    private val fieldLocks = ConcurrentHashMap<FootballFieldId, UUID>()
    private val bars = ConcurrentHashMap<UUID, BossBar>()
    /**
     * Completed field plus an absolute expiry time in milliseconds; it is drawn on each refresh
     * until now reaches that time.
     */
    private val recentPreviews = ConcurrentHashMap<UUID, Pair<FootballField, Long>>()
    /**
     * Set only in start(), so giveTool, isTool and the event handlers throw if they run before
     * start().
     */
    private lateinit var toolKey: NamespacedKey
    private var previewTask: ScheduledTask? = null

    fun start() {
        toolKey = NamespacedKey(module.plugin(), "football_selection_tool")
        previewTask = module.runGlobalTimer(10L, 10L) { refreshAll() }
    }

    /**
     * The reference is cleared before cancelling, and each failure is logged rather than thrown,
     * so cleanup of the remaining sessions still runs.
     */
    fun stop() {
        val task = previewTask
        previewTask = null
        runCatching { task?.cancel() }
            .onFailure { module.warnBall("Failed to cancel the football selection preview task") }
        // Keys are copied first because cancel removes entries from sessions while the loop runs.
        sessions.keys.toList().forEach { playerId ->
            runCatching { cancel(playerId, notify = false) }
                .onFailure { module.warnBall("Failed to finish football selection cleanup for $playerId") }
        }
        selections.clear()
        fieldLocks.clear()
        bars.clear()
        recentPreviews.clear()
    }

    /**
     * Checks run in order (open session, existing field, lock), with the lock taken last, so an
     * earlier rejection never leaves the id locked.
     */
    fun startCreation(player: Player, id: FootballFieldId): Result<FootballCreationSession> {
        if (sessions.containsKey(player.uniqueId)) return failure("session-exists")
        if (module.fieldExists(id)) return failure("field-exists")
        if (fieldLocks.putIfAbsent(id, player.uniqueId) != null) return failure("field-locked")
        val session = FootballCreationSession(player.uniqueId, id)
        sessions[player.uniqueId] = session
        giveTool(player, notify = false)
        // The bar starts empty at progress 0; updateBar fills in its name, progress and stage
        // color right after it is shown.
        val bar = BossBar.bossBar(Component.empty(), 0f, BossBar.Color.WHITE, BossBar.Overlay.PROGRESS)
        bars[player.uniqueId] = bar
        player.showBossBar(bar)
        updateBar(player, session)
        module.sendLiteralMsg(player, "create_started", "id" to id.value)
        module.sendLiteralMsg(player, "tool_given")
        announceCurrentStage(player)
        return Result.success(session)
    }

    fun hasSession(playerId: UUID): Boolean = sessions.containsKey(playerId)
    fun session(playerId: UUID): FootballCreationSession? = sessions[playerId]
    /**
     * Never null: a player with no entry gets an empty FootballSelection.
     */
    fun selection(playerId: UUID): FootballSelection = selections[playerId] ?: FootballSelection()
    fun clearManual(playerId: UUID) { selections.remove(playerId) }

    /**
     * Ignored while the player has a session; the other point is carried over and the timestamp
     * refreshed, so setting either point restarts the preview timer.
     */
    fun setManualPoint(player: Player, primary: Boolean, point: FootballBlockPoint = FootballBlockPoint.from(player.location)) {
        if (hasSession(player.uniqueId)) return
        val old = selection(player.uniqueId)
        val next = if (primary) FootballSelection(point, old.second, System.currentTimeMillis())
        else FootballSelection(old.first, point, System.currentTimeMillis())
        // A pair spanning two worlds is rejected and the earlier selection is left as it was.
        if (next.first != null && next.second != null && next.first.world != next.second.world) {
            module.sendLiteralMsg(player, "selection_world_mismatch")
            return
        }
        selections[player.uniqueId] = next
        module.sendLiteralMsg(player, if (primary) "pos1_set" else "pos2_set", "x" to point.x.toString(), "y" to point.y.toString(), "z" to point.z.toString())
    }

    /**
     * Three results: a failure, success with the field once it is created at REVIEW, or success
     * with null when the session only moved to the next stage.
     */
    fun confirm(player: Player): Result<FootballField?> {
        val session = sessions[player.uniqueId] ?: return failure("no-session")
        val errors = session.confirmationErrors()
        // Several errors are joined with "|" into one failure message.
        if (errors.isNotEmpty()) return failure(errors.joinToString("|"))
        if (session.stage == FootballCreationStage.REVIEW) {
            val field = session.completeField() ?: return failure("stage-incomplete")
            // If creation fails its failure is returned as is, and the session, lock and bar stay
            // open so the player can retry.
            module.createField(field).onFailure { return Result.failure(it) }
            finish(player, session)
            return Result.success(field)
        }
        val next = session.advance() ?: return failure("stage-incomplete")
        sessions[player.uniqueId] = next
        updateBar(player, next)
        // The old session's stage is named as the one confirmed and the new session's stage as the
        // next one.
        module.sendMsgComponent(
            player,
            "create_stage_confirmed",
            "stage" to TextReplacement.ComponentValue(stageNameComponent(session.stage)),
            "next" to TextReplacement.ComponentValue(stageNameComponent(next.stage)),
        )
        announceCurrentStage(player)
        return Result.success(null)
    }

    /**
     * Returns false only when there is no session; whatever back() returns is stored and
     * announced.
     */
    fun back(player: Player): Boolean {
        val session = sessions[player.uniqueId] ?: return false
        val next = session.back()
        sessions[player.uniqueId] = next
        updateBar(player, next)
        module.sendMsgComponent(player, "create_back", "stage" to TextReplacement.ComponentValue(stageNameComponent(next.stage)))
        announceCurrentStage(player)
        return true
    }

    /**
     * Returns false when there was no session. Lock and bar are always released, but hiding the
     * bar and the message only happen through runPlayerIfOnline. Manual selections are left
     * untouched.
     */
    fun cancel(playerId: UUID, notify: Boolean = true): Boolean {
        val session = sessions.remove(playerId) ?: return false
        fieldLocks.remove(session.fieldId, playerId)
        val bar = bars.remove(playerId)
        module.runPlayerIfOnline(playerId) { player ->
            if (bar != null) player.hideBossBar(bar)
            if (notify) module.sendLiteralMsg(player, "create_cancelled")
        }
        return true
    }

    /**
     * The item is marked with a byte 1 under toolKey; isTool checks only that the key is present
     * and the item is a golden hoe.
     */
    fun giveTool(player: Player, notify: Boolean = true) {
        val item = ItemStack(Material.GOLDEN_HOE)
        item.editMeta { meta ->
            meta.displayName(styledMessage("tool_name"))
            meta.lore(
                listOf(
                    styledMessage("tool_lore_left"),
                    styledMessage("tool_lore_right"),
                    styledMessage("tool_lore_confirm"),
                    Component.empty(),
                    styledMessage("tool_lore_admin"),
                )
            )
            meta.isUnbreakable = true
            meta.setEnchantmentGlintOverride(true)
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES)
            meta.persistentDataContainer.set(toolKey, PersistentDataType.BYTE, 1)
        }
        player.inventory.addItem(item)
        if (notify) module.sendLiteralMsg(player, "tool_given")
    }

    private fun isTool(item: ItemStack?): Boolean {
        if (item == null || item.type != Material.GOLDEN_HOE) return false
        return item.itemMeta?.persistentDataContainer?.has(toolKey, PersistentDataType.BYTE) == true
    }

    /**
     * Only main-hand clicks with the tool by holders of yuifootball.admin are handled, and the
     * event is cancelled so the hoe's normal use does not happen.
     */
    @EventHandler(priority = EventPriority.HIGH)
    fun onInteract(event: PlayerInteractEvent) {
        if (event.hand != EquipmentSlot.HAND || !isTool(event.item)) return
        if (!event.player.hasPermission("yuifootball.admin")) return
        event.isCancelled = true
        val player = event.player
        val session = sessions[player.uniqueId]
        // Whether this click confirms is decided from the action, sneaking and whether a session
        // exists; a failed confirm is shown to the player as operation_failed.
        if (FootballSelectionInput.shouldConfirm(event.action, player.isSneaking, session != null)) {
            confirm(player).onFailure { module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(it.message)) }
            return
        }
        // Clicks that hit no block stop here, after the confirm check.
        val block = event.clickedBlock ?: return
        if (session != null) {
            val primary = event.action == Action.LEFT_CLICK_BLOCK
            if (!primary && event.action != Action.RIGHT_CLICK_BLOCK) return
            // In BALL_SPAWN a left click only repeats the instructions; a right click picks a
            // surface spot sized by the ball diameter, and a null spot means the surface was
            // rejected.
            if (session.stage == FootballCreationStage.BALL_SPAWN) {
                if (primary) return announceCurrentStage(player)
                val spawn = FootballBallPlacement.onSurface(block, module.ballDiameter())
                if (spawn == null) {
                    module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure("invalid-ball-surface"))
                    return
                }
                val next = session.selectSpawn(spawn)
                sessions[player.uniqueId] = next
                updateBar(player, next)
                module.sendLiteralMsg(player, "create_spawn_selected", "x" to spawn.x.toString(), "y" to spawn.y.toString(), "z" to spawn.z.toString())
                return
            }
            // Left click sets the first point and right click the second for the current area
            // stage.
            val point = FootballBlockPoint.from(block.location)
            val next = session.select(point, primary)
            sessions[player.uniqueId] = next
            updateBar(player, next)
            // Uses the stage from before the click: at REVIEW the instructions are repeated
            // instead of a point message.
            if (session.stage == FootballCreationStage.REVIEW) {
                announceCurrentStage(player)
            } else {
                module.sendMsgComponent(
                    player,
                    "create_point_selected",
                    "stage" to TextReplacement.ComponentValue(stageNameComponent(session.stage)),
                    "point" to TextReplacement.Literal(if (primary) "1" else "2"),
                    "x" to TextReplacement.Literal(point.x.toString()),
                    "y" to TextReplacement.Literal(point.y.toString()),
                    "z" to TextReplacement.Literal(point.z.toString()),
                )
            }
            return
        }
        // Without a session the tool edits the manual selection: left click sets pos1, right click
        // pos2.
        when (event.action) {
            Action.LEFT_CLICK_BLOCK -> setManualPoint(player, true, FootballBlockPoint.from(block.location))
            Action.RIGHT_CLICK_BLOCK -> setManualPoint(player, false, FootballBlockPoint.from(block.location))
            else -> Unit
        }
    }

    /**
     * Blocks are protected from breaking whenever the tool is in the main hand, whether or not the
     * player has the admin permission.
     */
    @EventHandler(priority = EventPriority.HIGH)
    fun onBreak(event: BlockBreakEvent) {
        if (isTool(event.player.inventory.itemInMainHand)) event.isCancelled = true
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        cancel(event.player.uniqueId, notify = false)
        clearManual(event.player.uniqueId)
        recentPreviews.remove(event.player.uniqueId)
    }

    /**
     * Unlike a quit, the player is told that the session was cancelled, and all points from the
     * old world are dropped.
     */
    @EventHandler
    fun onWorldChange(event: PlayerChangedWorldEvent) {
        cancel(event.player.uniqueId, notify = true)
        clearManual(event.player.uniqueId)
        recentPreviews.remove(event.player.uniqueId)
    }

    /**
     * Completes a session whose field was already created: the bar turns green and full and is
     * hidden after a 40 delay, and the field is previewed for 10_000 ms.
     */
    private fun finish(player: Player, session: FootballCreationSession) {
        sessions.remove(player.uniqueId)
        fieldLocks.remove(session.fieldId, player.uniqueId)
        val bar = bars.remove(player.uniqueId)
        if (bar != null) {
            bar.name(module.getLiteralMessageComponent("create_complete", "id" to session.fieldId.value))
            bar.progress(1f)
            bar.color(BossBar.Color.GREEN)
            module.runPlayerLater(player, 40L) { p -> p.hideBossBar(bar) }
        }
        module.sendLiteralMsg(player, "create_complete_chat", "id" to session.fieldId.value)
        session.completeField()?.let { recentPreviews[player.uniqueId] = it to System.currentTimeMillis() + 10_000L }
        val totalArea = session.totalArea
        // If the player stands inside the new total area, the field GUI opens on a one-step delay.
        if (totalArea?.contains(FootballLocation.from(player.location)) == true) {
            module.runPlayerLater(player, 1L) { p -> module.openGui(p, session.fieldId) }
        }
    }

    /**
     * Idle sessions are cancelled with a notice; with SESSION_TIMEOUT_MILLIS at 900_000, a session
     * last touched 15 minutes ago or more is removed. The values are copied because cancel removes
     * them.
     */
    private fun refreshAll() {
        val now = System.currentTimeMillis()
        sessions.values.toList().forEach { session ->
            if (now - session.touchedAt >= SESSION_TIMEOUT_MILLIS) {
                cancel(session.playerId, notify = true)
                return@forEach
            }
            module.runPlayerIfOnline(session.playerId) { player -> previewSession(player, session) }
        }
        // Expiry uses a strict comparison here but >= for recentPreviews; drawing is scheduled per
        // player and skipped for offline players.
        selections.entries.removeIf { now - it.value.touchedAt > MANUAL_PREVIEW_MILLIS }
        selections.forEach { (playerId, selection) ->
            module.runPlayerIfOnline(playerId) { player -> selection.cuboid()?.let { previewCuboid(player, it, Color.YELLOW, dense = true) } }
        }
        recentPreviews.entries.removeIf { now >= it.value.second }
        recentPreviews.forEach { (playerId, entry) -> module.runPlayerIfOnline(playerId) { player -> previewCompleted(player, entry.first) } }
    }

    /**
     * Each area already chosen is drawn in its own color, and the area of the current stage is
     * drawn densely.
     */
    private fun previewSession(player: Player, session: FootballCreationSession) {
        listOfNotNull(
            session.totalArea?.let { Triple(it, Color.WHITE, session.stage == FootballCreationStage.TOTAL_AREA) },
            session.playArea?.let { Triple(it, Color.LIME, session.stage == FootballCreationStage.PLAY_AREA) },
            session.redGoal?.let { Triple(it, Color.RED, session.stage == FootballCreationStage.RED_GOAL) },
            session.blueGoal?.let { Triple(it, Color.BLUE, session.stage == FootballCreationStage.BLUE_GOAL) },
        ).forEach { (area, color, dense) -> previewCuboid(player, area, color, dense) }
        val first = session.first
        val second = session.second
        // The area in progress is drawn in the stage color only when both points exist and the
        // stage is not BALL_SPAWN or REVIEW.
        if (session.stage !in setOf(FootballCreationStage.BALL_SPAWN, FootballCreationStage.REVIEW) && first != null && second != null) {
            FootballCuboid.from(first, second)?.let { previewCuboid(player, it, stageColor(session.stage), dense = true) }
        }
        // Worlds are compared by name; the spawn is marked with 8 yellow dust particles.
        session.ballSpawn?.takeIf { it.world == player.world.name }?.let { spawn ->
            player.spawnParticle(Particle.DUST, spawn.x, spawn.y, spawn.z, 8, 0.15, 0.15, 0.15, Particle.DustOptions(Color.YELLOW, 1.2f))
        }
    }

    /**
     * All four areas are drawn sparsely, with a smaller spawn marker than during a session.
     */
    private fun previewCompleted(player: Player, field: FootballField) {
        previewCuboid(player, field.totalArea, Color.WHITE, dense = false)
        previewCuboid(player, field.playArea, Color.LIME, dense = false)
        previewCuboid(player, field.redGoal, Color.RED, dense = false)
        previewCuboid(player, field.blueGoal, Color.BLUE, dense = false)
        field.ballSpawn.takeIf { it.world == player.world.name }?.let { spawn ->
            player.spawnParticle(Particle.DUST, spawn.x, spawn.y, spawn.z, 6, 0.1, 0.1, 0.1, Particle.DustOptions(Color.YELLOW, 1f))
        }
    }

    /**
     * Draws the 12 edges of the cuboid for this player only, sampling count points along each axis
     * from min+.05 to max+.95 so the outline wraps the whole blocks.
     */
    private fun previewCuboid(player: Player, c: FootballCuboid, color: Color, dense: Boolean) {
        if (player.world.name != c.world) return
        val count = if (dense) 10 else 5
        val dust = Particle.DustOptions(color, if (dense) 1.1f else 0.8f)
        // For example, minX 0 and maxX 2 with dense on gives 10 xs from 0.05 to 2.95, about 0.322
        // apart; if max is not above min, a single value is used.
        fun samples(min: Double, max: Double): List<Double> =
            if (max <= min) listOf(min) else (0 until count).map { min + (max - min) * it / (count - 1) }
        val xs = samples(c.minX + .05, c.maxX + .95)
        val ys = samples(c.minY + .05, c.maxY + .95)
        val zs = samples(c.minZ + .05, c.maxZ + .95)
        // Each axis list is drawn at the four corner pairs of the other two axes, so a dense
        // cuboid sends 120 particles and each corner is drawn three times.
        xs.forEach { x -> dust(player, dust, x, ys.first(), zs.first()); dust(player, dust, x, ys.first(), zs.last()); dust(player, dust, x, ys.last(), zs.first()); dust(player, dust, x, ys.last(), zs.last()) }
        ys.forEach { y -> dust(player, dust, xs.first(), y, zs.first()); dust(player, dust, xs.first(), y, zs.last()); dust(player, dust, xs.last(), y, zs.first()); dust(player, dust, xs.last(), y, zs.last()) }
        zs.forEach { z -> dust(player, dust, xs.first(), ys.first(), z); dust(player, dust, xs.first(), ys.last(), z); dust(player, dust, xs.last(), ys.first(), z); dust(player, dust, xs.last(), ys.last(), z) }
    }

    /**
     * One particle with no spread, sent only to this player.
     */
    private fun dust(player: Player, dust: Particle.DustOptions, x: Double, y: Double, z: Double) =
        player.spawnParticle(Particle.DUST, x, y, z, 1, 0.0, 0.0, 0.0, dust)

    /**
     * Does nothing when the player has no bar, as after finish or cancel.
     */
    private fun updateBar(player: Player, session: FootballCreationSession) {
        val bar = bars[player.uniqueId] ?: return
        bar.name(module.getMessageComponent(
            "create_bossbar",
            "id" to TextReplacement.Literal(session.fieldId.value),
            "step" to TextReplacement.Literal(FootballCreationFeedback.step(session.stage).toString()),
            "stage" to TextReplacement.ComponentValue(stageNameComponent(session.stage)),
            "state" to TextReplacement.ComponentValue(module.getLiteralMessageComponent(FootballCreationFeedback.stateKey(session))),
        ))
        bar.progress(FootballCreationProgress.value(session))
        bar.color(stageBarColor(session.stage))
    }

    fun announceCurrentStage(player: Player) {
        val session = sessions[player.uniqueId] ?: return
        module.sendMsgComponent(
            player,
            "create_stage_instruction",
            "step" to TextReplacement.Literal(FootballCreationFeedback.step(session.stage).toString()),
            "stage" to TextReplacement.ComponentValue(stageNameComponent(session.stage)),
            "instruction" to TextReplacement.ComponentValue(
                module.getLiteralMessageComponent(FootballCreationFeedback.instructionKey(session.stage)),
            ),
        )
    }

    /**
     * The key is built from the enum name, e.g. RED_GOAL becomes stage_red_goal.
     */
    private fun stageNameComponent(stage: FootballCreationStage): Component =
        module.getLiteralMessageComponent("stage_${stage.name.lowercase()}")

    /**
     * Italic is turned off because item names and lore are otherwise shown in italics.
     */
    private fun styledMessage(key: String): Component =
        module.getLiteralMessageComponent(key).decoration(TextDecoration.ITALIC, false)

    /**
     * Particle colors matching the ones previewSession uses for each area.
     */
    private fun stageColor(stage: FootballCreationStage): Color = when (stage) {
        FootballCreationStage.TOTAL_AREA -> Color.WHITE
        FootballCreationStage.PLAY_AREA -> Color.LIME
        FootballCreationStage.RED_GOAL -> Color.RED
        FootballCreationStage.BLUE_GOAL -> Color.BLUE
        FootballCreationStage.BALL_SPAWN -> Color.YELLOW
        FootballCreationStage.REVIEW -> Color.PURPLE
    }

    private fun stageBarColor(stage: FootballCreationStage): BossBar.Color = when (stage) {
        FootballCreationStage.TOTAL_AREA -> BossBar.Color.WHITE
        FootballCreationStage.PLAY_AREA -> BossBar.Color.GREEN
        FootballCreationStage.RED_GOAL -> BossBar.Color.RED
        FootballCreationStage.BLUE_GOAL -> BossBar.Color.BLUE
        FootballCreationStage.BALL_SPAWN -> BossBar.Color.YELLOW
        FootballCreationStage.REVIEW -> BossBar.Color.PURPLE
    }

    /**
     * The reason string becomes the exception message, which onInteract passes to describeFailure.
     */
    private fun <T> failure(reason: String): Result<T> = Result.failure(IllegalStateException(reason))

    companion object {
        // Measured from the session's touchedAt; 900_000 ms is 15 minutes.
        const val SESSION_TIMEOUT_MILLIS = 900_000L
        const val MANUAL_PREVIEW_MILLIS = 10_000L
    }
}
