package moe.torrolin.football

import io.papermc.paper.event.player.AsyncChatEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import moe.torrolin.football.FootballMatchService.Companion.PLAYED

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/**
 * Referee tool and the inventory screen that runs the match of the field the referee stands in.
 * As in FootballFieldGui, every click re-checks the viewer, the permission and the field. A screen
 * or chat prompt made for another match generation is refreshed instead of acting.
 */
class FootballMatchGui(private val module: FootballModule) : Listener {
    private val toolKey = NamespacedKey(module.plugin(), "football_referee_tool")
    /**
     * The text each referee was asked for. Their next chat line answers it, once.
     */
    private val prompts = ConcurrentHashMap<UUID, Prompt>()

    fun giveTool(player: Player) {
        val tool = item(Material.CLOCK, module.getMessage("referee_tool_name"), listOf(module.getMessage("referee_tool_lore")))
        // Marks the item as the referee tool. isTool checks only that the key is present.
        tool.editMeta { it.persistentDataContainer.set(toolKey, PersistentDataType.BYTE, 1) }
        player.inventory.addItem(tool)
        module.sendLiteralMsg(player, "referee_tool_given")
    }

    fun isTool(item: ItemStack?): Boolean {
        // The cheap material check comes before reading item meta.
        if (item == null || item.type != Material.CLOCK) return false
        return item.itemMeta?.persistentDataContainer?.has(toolKey, PersistentDataType.BYTE) == true
    }

    fun openCurrent(player: Player) {
        if (!FootballPermissions.canReferee(player)) return module.sendLiteralMsg(player, "no_permission")
        // Using the tool again abandons an unanswered prompt.
        prompts.remove(player.uniqueId)
        // Null also when two fields are equally near, so a referee never runs the wrong field's match.
        val field = FootballMatchAudiencePolicy.locateUnique(module.fields().values, FootballLocation.from(player.location))
            ?: return module.sendLiteralMsg(player, "not_in_total_area")
        open(player, field.id)
    }

    @EventHandler(priority = EventPriority.HIGH)
    fun onInteract(event: PlayerInteractEvent) {
        // Off-hand interactions are skipped, so one click on the tool is handled once.
        if (event.hand != EquipmentSlot.HAND || !isTool(event.item)) return
        event.isCancelled = true
        openCurrent(event.player)
    }

    @EventHandler
    fun click(event: InventoryClickEvent) {
        val holder = event.view.topInventory.holder as? Holder ?: return
        // Cancelled before any other check, so no click while this screen is open can move items.
        event.isCancelled = true
        if (event.clickedInventory != event.view.topInventory) return
        val player = event.whoClicked as? Player ?: return
        if (holder.playerId != player.uniqueId || !FootballPermissions.canReferee(player)) {
            player.closeInventory()
            return
        }
        val field = context(player, holder.fieldId) ?: return
        val snapshot = module.matches().snapshot(field.id)
        // Another referee, a reload or the clock changed the match under this screen. The current
        // state is shown instead of acting on what the referee saw.
        if (snapshot?.generation != holder.generation || snapshot?.phase != holder.phase) return open(player, field.id)
        when (event.rawSlot) {
            SLOT_PRIMARY -> primary(player, field.id, snapshot)
            SLOT_RED_NAME -> prompt(player, field.id, snapshot, Input.RED_NAME)
            SLOT_BLUE_NAME -> prompt(player, field.id, snapshot, Input.BLUE_NAME)
            SLOT_DURATION -> prompt(player, field.id, snapshot, Input.DURATION)
            SLOT_ADDED_TIME -> prompt(player, field.id, snapshot, Input.ADDED_TIME)
            SLOT_BROADCAST -> prompt(player, field.id, snapshot, Input.BROADCAST)
            SLOT_RED_SCORE -> adjust(player, snapshot, FootballMatchSide.RED, if (event.isRightClick) -1 else 1)
            SLOT_BLUE_SCORE -> adjust(player, snapshot, FootballMatchSide.BLUE, if (event.isRightClick) -1 else 1)
            SLOT_END -> end(player, snapshot, event.isShiftClick && event.isLeftClick)
            SLOT_REPORT -> module.matches().result(field.id)?.let {
                player.closeInventory()
                module.showMatchReport(player, it)
            }
            SLOT_CLOSE -> player.closeInventory()
        }
        if (FootballMatchGuiPolicy.refreshMainAfter(event.rawSlot)) open(player, field.id)
    }

    @EventHandler
    fun drag(event: InventoryDragEvent) {
        if (event.view.topInventory.holder is Holder) event.isCancelled = true
    }

    @EventHandler
    fun chat(event: AsyncChatEvent) {
        // Only a referee with a pending prompt is affected, and the answer never reaches chat.
        val prompt = prompts.remove(event.player.uniqueId) ?: return
        event.isCancelled = true
        val text = LegacyComponentSerializer.legacySection().serialize(event.message())
        // Chat arrives off the player's thread, so the answer is applied on it.
        module.runPlayerIfOnline(event.player.uniqueId) { answer(it, prompt, text) }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        prompts.remove(event.player.uniqueId)
    }

    private fun open(player: Player, id: FootballFieldId) {
        val field = context(player, id) ?: return
        player.openInventory(build(player.uniqueId, field))
    }

    /**
     * The field, while it exists, is enabled and holds the referee. Otherwise the screen is closed
     * with the reason and null is returned.
     */
    private fun context(player: Player, id: FootballFieldId): FootballField? {
        val field = module.field(id)
        if (field == null || !FootballMatchAudiencePolicy.contains(field, FootballLocation.from(player.location))) {
            player.closeInventory()
            module.sendLiteralMsg(player, "gui_context_lost")
            return null
        }
        // A disabled field cannot keep a match, so none is run from here.
        if (!field.enabled) {
            player.closeInventory()
            module.sendLiteralMsg(player, "operation_failed", "reason" to module.getMessage("error_field_disabled"))
            return null
        }
        return field
    }

    private fun primary(player: Player, id: FootballFieldId, snapshot: FootballMatchSnapshot?) {
        val matches = module.matches()
        if (snapshot == null) {
            matches.prepare(id, module.getMessage("match_default_red"), module.getMessage("match_default_blue"))
                ?.let { announce(it, "preparing", player) } ?: unavailable(player)
            return
        }
        when (snapshot.phase) {
            FootballMatchPhase.PREPARING -> start(player, snapshot)
            FootballMatchPhase.RUNNING -> matches.pause(id, snapshot.generation)
                ?.let { announce(it, "paused", player) } ?: unavailable(player)
            FootballMatchPhase.PAUSED -> matches.resume(id, snapshot.generation)
                ?.let { announce(it, "resumed", player) } ?: unavailable(player)
            // Counting down or awaiting the decision, the button does nothing; time is added or
            // the match ended from the other slots.
            else -> Unit
        }
    }

    private fun start(player: Player, snapshot: FootballMatchSnapshot) {
        val answered = AtomicBoolean()
        val begin = { roster: FootballMatchRoster ->
            module.runPlayerIfOnline(player.uniqueId) { referee ->
                module.matches().start(snapshot.fieldId, snapshot.generation, roster)
                    ?.let(module::announceMatchStarted) ?: unavailable(referee)
                // The click refreshed the screen before the roster came back, so a screen still
                // open on this field is refreshed again.
                if ((referee.openInventory.topInventory.holder as? Holder)?.fieldId == snapshot.fieldId) open(referee, snapshot.fieldId)
            }
        }
        // The match starts with the roster a fresh candidate round finds now.
        module.collectMatchCandidates(snapshot.fieldId) { roster -> if (answered.compareAndSet(false, true)) begin(roster) }
        // A round completes within its 2-tick deadline or never (a player did not report, or a
        // newer round replaced it), so one tick later the match starts with the roster the newest
        // round applied, and the referee is told nothing started only when none is known.
        module.runFootballGlobalLater(3) {
            if (!answered.compareAndSet(false, true)) return@runFootballGlobalLater
            val candidates = module.matches().snapshot(snapshot.fieldId)?.takeIf { it.generation == snapshot.generation }?.candidates
            if (candidates != null && candidates != FootballMatchRoster()) begin(candidates)
            else module.runPlayerIfOnline(player.uniqueId) { module.sendLiteralMsg(it, "match_no_roster") }
        }
    }

    private fun adjust(player: Player, snapshot: FootballMatchSnapshot?, side: FootballMatchSide, delta: Int) {
        if (snapshot == null || snapshot.phase !in PLAYED) return
        module.matches().adjustScore(snapshot.fieldId, snapshot.generation, side, delta, player.name)
            ?.let { module.announceScoreAdjusted(it, side, delta) } ?: unavailable(player)
    }

    private fun end(player: Player, snapshot: FootballMatchSnapshot?, confirmed: Boolean) {
        snapshot ?: return
        // A plain click only shows a hint. The match ends only on shift plus left click.
        if (!confirmed) return module.sendLiteralMsg(player, "match_end_shift")
        // A played match's result is announced by the match listener. A match gone without a
        // result was cancelled before play began.
        if (module.matches().end(snapshot.fieldId, snapshot.generation) == null &&
            module.matchGeneration(snapshot.fieldId) != snapshot.generation
        ) {
            announce(snapshot, "cancelled", player)
        }
    }

    private fun prompt(player: Player, id: FootballFieldId, snapshot: FootballMatchSnapshot?, input: Input) {
        if (snapshot?.phase !in input.phases) return
        player.closeInventory()
        prompts[player.uniqueId] = Prompt(id, snapshot?.generation, input)
        module.sendLiteralMsg(player, input.promptKey, *limits(input, snapshot))
    }

    private fun answer(player: Player, prompt: Prompt, text: String) {
        if (!FootballPermissions.canReferee(player)) return module.sendLiteralMsg(player, "no_permission")
        val field = context(player, prompt.fieldId) ?: return
        val snapshot = module.matches().snapshot(field.id)
        if (snapshot?.generation != prompt.generation) return open(player, field.id)
        val settings = module.matchSettings()
        val refuse = {
            module.sendLiteralMsg(player, prompt.input.invalidKey, *limits(prompt.input, snapshot))
            open(player, field.id)
        }
        // Input breaking its rule is refused before anything changes. Null means the match no
        // longer allows the action, for example a name after the start.
        val applied: Any? = when (prompt.input) {
            Input.RED_NAME, Input.BLUE_NAME -> {
                val name = FootballMatchRules.validTeamName(text, settings.maxTeamNameLength) ?: return refuse()
                val side = if (prompt.input == Input.RED_NAME) FootballMatchSide.RED else FootballMatchSide.BLUE
                snapshot?.let { module.matches().setTeamName(field.id, it.generation, side, name) }
            }
            Input.DURATION -> {
                val seconds = text.trim().toLongOrNull()
                    ?.takeIf { FootballMatchRules.validDuration(it, settings) } ?: return refuse()
                snapshot?.let { module.matches().setDuration(field.id, it.generation, seconds) }
            }
            Input.ADDED_TIME -> {
                val seconds = text.trim().toLongOrNull()
                    ?.takeIf { FootballMatchRules.validAddedTime(it, snapshot?.addedSeconds ?: 0L, settings) } ?: return refuse()
                snapshot?.let { module.matches().addTime(field.id, it.generation, seconds) }
                    ?.also { announce(it, "added_time", player, "time" to FootballMatchPresentation.formatTime(seconds)) }
            }
            Input.BROADCAST -> {
                val content = FootballRefereeBroadcastRules.normalize(text, settings.refereeBroadcastMaxLength) ?: return refuse()
                module.announceRefereeBroadcast(field.id, player.name, content)
            }
        }
        if (applied == null) unavailable(player)
        open(player, field.id)
    }

    /**
     * The bounds shown in an input's prompt and in its refusal.
     */
    private fun limits(input: Input, snapshot: FootballMatchSnapshot?): Array<Pair<String, String>> {
        val settings = module.matchSettings()
        return when (input) {
            Input.RED_NAME, Input.BLUE_NAME -> arrayOf("max" to settings.maxTeamNameLength.toString())
            Input.DURATION -> arrayOf(
                "min" to settings.minDurationSeconds.toString(),
                "max" to settings.maxDurationSeconds.toString(),
            )
            Input.ADDED_TIME -> arrayOf(
                "min" to settings.minAddedSeconds.toString(),
                "max" to settings.maxAddedSeconds.toString(),
                "remaining" to (settings.maxTotalAddedSeconds - (snapshot?.addedSeconds ?: 0L)).toString(),
            )
            Input.BROADCAST -> arrayOf("max" to settings.refereeBroadcastMaxLength.toString())
        }
    }

    private fun announce(snapshot: FootballMatchSnapshot, action: String, referee: Player, vararg extra: Pair<String, String>) {
        module.announceMatchAction(
            snapshot.fieldId,
            "match_notice_${action}_title",
            "match_notice_${action}_subtitle",
            "match_$action",
            "red" to snapshot.redTeam.name,
            "blue" to snapshot.blueTeam.name,
            "referee" to referee.name,
            *extra,
        )
    }

    private fun unavailable(player: Player) = module.sendLiteralMsg(player, "match_action_unavailable")

    private fun build(playerId: UUID, field: FootballField): Inventory {
        val snapshot = module.matches().snapshot(field.id)
        // Holder is created first because createInventory needs it.
        val holder = Holder(playerId, field.id, snapshot?.generation, snapshot?.phase)
        val inventory = Bukkit.createInventory(holder, SIZE, Component.text(module.getMessage("match_gui_title", "id" to field.id.value)))
        holder.backingInventory = inventory
        inventory.setItem(SLOT_INFO, item(Material.PAPER, module.getMessage("match_gui_info_name"), info(field, snapshot)))
        val primaryKey = when (snapshot?.phase) {
            null -> "match_gui_prepare"
            FootballMatchPhase.PREPARING -> "match_gui_start"
            FootballMatchPhase.RUNNING -> "match_gui_pause"
            FootballMatchPhase.PAUSED -> "match_gui_resume"
            else -> null
        }
        primaryKey?.let { inventory.setItem(SLOT_PRIMARY, item(Material.LEVER, module.getMessage(it))) }
        if (snapshot != null) {
            if (snapshot.phase == FootballMatchPhase.PREPARING) {
                val rename = listOf(module.getMessage("match_gui_rename"))
                val red = module.getMessage("match_gui_red_team", "team" to snapshot.redTeam.name)
                val blue = module.getMessage("match_gui_blue_team", "team" to snapshot.blueTeam.name)
                inventory.setItem(SLOT_RED_NAME, item(Material.RED_WOOL, red, rename))
                inventory.setItem(SLOT_BLUE_NAME, item(Material.BLUE_WOOL, blue, rename))
                inventory.setItem(
                    SLOT_DURATION,
                    item(
                        Material.CLOCK,
                        module.getMessage("match_gui_duration", "time" to FootballMatchPresentation.formatTime(snapshot.regulationSeconds)),
                        listOf(module.getMessage("match_gui_set_seconds")),
                    ),
                )
            }
            if (snapshot.phase in PLAYED) {
                inventory.setItem(
                    SLOT_ADDED_TIME,
                    item(
                        Material.CLOCK,
                        module.getMessage("match_gui_added_time", "time" to FootballMatchPresentation.formatTime(snapshot.addedSeconds)),
                        listOf(module.getMessage("match_gui_set_seconds")),
                    ),
                )
                val scoreLore = listOf(module.getMessage("match_gui_score_lore"))
                val red = module.getMessage("match_gui_score", "team" to snapshot.redTeam.name, "score" to snapshot.redScore.toString())
                val blue = module.getMessage("match_gui_score", "team" to snapshot.blueTeam.name, "score" to snapshot.blueScore.toString())
                inventory.setItem(SLOT_RED_SCORE, item(Material.RED_WOOL, red, scoreLore))
                inventory.setItem(SLOT_BLUE_SCORE, item(Material.BLUE_WOOL, blue, scoreLore))
            }
            val endKey = if (snapshot.phase in PLAYED) "match_gui_end" else "match_gui_cancel"
            inventory.setItem(SLOT_END, item(Material.REDSTONE_BLOCK, module.getMessage(endKey), listOf(module.getMessage("match_gui_end_lore"))))
        }
        if (module.matches().result(field.id) != null) inventory.setItem(SLOT_REPORT, item(Material.BOOK, module.getMessage("match_gui_report")))
        inventory.setItem(SLOT_BROADCAST, item(Material.BELL, module.getMessage("match_gui_broadcast")))
        inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, module.getMessage("gui_close")))
        return inventory
    }

    private fun info(field: FootballField, snapshot: FootballMatchSnapshot?): List<String> = buildList {
        add(module.getMessage("gui_info_id", "id" to field.id.value))
        add(module.getMessage("match_gui_info_phase", "phase" to module.getMessage("match_phase_${snapshot?.phase?.name?.lowercase() ?: "none"}")))
        snapshot ?: return@buildList
        add(
            module.getMessage(
                "match_gui_info_score",
                "red" to snapshot.redTeam.name,
                "red_score" to snapshot.redScore.toString(),
                "blue" to snapshot.blueTeam.name,
                "blue_score" to snapshot.blueScore.toString(),
            ),
        )
        add(
            module.getMessage(
                "match_gui_info_time",
                "time" to FootballMatchPresentation.formatTime(snapshot.remainingDisplaySeconds),
                "added" to FootballMatchPresentation.formatTime(snapshot.addedSeconds),
            ),
        )
        when (snapshot.phase) {
            FootballMatchPhase.PREPARING -> add(
                module.getMessage(
                    "match_gui_info_ready",
                    "red" to snapshot.candidates.red.size.toString(),
                    "blue" to snapshot.candidates.blue.size.toString(),
                ),
            )
            FootballMatchPhase.COUNTDOWN, FootballMatchPhase.AWAITING_DECISION ->
                add(module.getMessage("match_gui_info_seconds", "seconds" to snapshot.decisionDisplaySeconds.toString()))
            else -> Unit
        }
    }

    private fun item(material: Material, name: String, lore: List<String> = emptyList()) = ItemStack(material).apply {
        editMeta { meta ->
            meta.displayName(Component.text(name).decoration(TextDecoration.ITALIC, false))
            meta.lore(lore.map { Component.text(it).decoration(TextDecoration.ITALIC, false) })
        }
    }

    private class Holder(
        val playerId: UUID,
        val fieldId: FootballFieldId,
        val generation: Long?,
        val phase: FootballMatchPhase?,
    ) : InventoryHolder {
        lateinit var backingInventory: Inventory
        override fun getInventory(): Inventory = backingInventory
    }

    private class Prompt(val fieldId: FootballFieldId, val generation: Long?, val input: Input)

    /**
     * Each text input with its prompt key, its refusal key and the phases (null: no match) in
     * which it is offered.
     */
    private enum class Input(val promptKey: String, val invalidKey: String, val phases: Set<FootballMatchPhase?>) {
        RED_NAME("match_prompt_team_name", "match_invalid_team_name", setOf(FootballMatchPhase.PREPARING)),
        BLUE_NAME("match_prompt_team_name", "match_invalid_team_name", setOf(FootballMatchPhase.PREPARING)),
        DURATION("match_prompt_duration", "match_invalid_duration", setOf(FootballMatchPhase.PREPARING)),
        ADDED_TIME(
            "match_prompt_added_time",
            "match_invalid_added_time",
            setOf(FootballMatchPhase.RUNNING, FootballMatchPhase.PAUSED, FootballMatchPhase.AWAITING_DECISION),
        ),
        BROADCAST("match_prompt_broadcast", "match_invalid_broadcast", setOf(null, *FootballMatchPhase.entries.toTypedArray())),
    }

    companion object {
        /**
         * Six rows of nine, as in FootballFieldGui. Slots 11, 12, 14, 15, 20, 40 and 49 leave the
         * main view (FootballMatchGuiPolicy).
         */
        const val SIZE = 54
        const val SLOT_INFO = 4
        const val SLOT_RED_NAME = 11
        const val SLOT_DURATION = 12
        const val SLOT_PRIMARY = 13
        const val SLOT_ADDED_TIME = 14
        const val SLOT_BLUE_NAME = 15
        const val SLOT_REPORT = 20
        const val SLOT_RED_SCORE = 21
        const val SLOT_END = 22
        const val SLOT_BLUE_SCORE = 23
        const val SLOT_BROADCAST = 40
        const val SLOT_CLOSE = 49
    }
}
