/*
 * Builds and handles a 54-slot chest menu that shows one football field and lets a permitted
 * player toggle its enabled flag, effects and block-break buff, or reset its ball. A menu is
 * opened by openCurrent or open, and build fills the inventory and tags it with a Holder that
 * records who opened it and which field it shows. The click handler recognises the menu by that
 * Holder. It cancels every click, checks the clicker and the field again, and sends the clicked
 * slot to update or resetBall. After each successful change the menu is rebuilt and reopened, so
 * every item shows current state. Drags into the menu are cancelled.
 */
package moe.torrolin.football

import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

class FootballFieldGui(private val module: FootballModule) : Listener {
    /**
     * Refuses while the player has a selection session, then picks the field that contains the
     * player's position through FootballFieldLocator.
     */
    fun openCurrent(player: Player) {
        val service = module.selection()
        if (service.hasSession(player.uniqueId)) {
            module.sendLiteralMsg(player, "gui_blocked_by_creation")
            return
        }
        val field = FootballFieldLocator.locate(module.fields().values, FootballLocation.from(player.location))
        if (field == null) {
            module.sendLiteralMsg(player, "not_in_total_area")
            return
        }
        open(player, field.id)
    }

    fun open(player: Player, id: FootballFieldId) {
        // Even with an explicit id, the player must stand inside that field's total area before
        // the menu opens.
        val field = module.field(id) ?: run {
            module.sendLiteralMsg(player, "field_not_found", "id" to id.value)
            return
        }
        if (!field.totalArea.contains(FootballLocation.from(player.location))) {
            module.sendLiteralMsg(player, "not_in_total_area")
            return
        }
        player.openInventory(build(player.uniqueId, field))
    }

    @EventHandler
    fun click(event: InventoryClickEvent) {
        // The safe cast lets non-menu inventories pass untouched, and cancelling before any other
        // check keeps items from moving even when a later check returns.
        val holder = event.view.topInventory.holder as? Holder ?: return
        event.isCancelled = true
        // Clicks in the player's own lower inventory stay cancelled but trigger nothing.
        if (event.clickedInventory != event.view.topInventory) return
        val player = event.whoClicked as? Player ?: return
        // If a different player is viewing the menu, or the viewer lacks the admin permission, the
        // menu is closed without acting.
        if (holder.playerId != player.uniqueId || !player.hasPermission("yuifootball.admin")) {
            player.closeInventory()
            return
        }

        // The field is fetched again because it may have been removed or reshaped since the menu
        // was built; the position read here is also passed to update for a second check.
        val initial = module.field(holder.fieldId)
        val clickLocation = FootballLocation.from(player.location)
        if (initial == null || !initial.totalArea.contains(clickLocation)) {
            player.closeInventory()
            module.sendLiteralMsg(player, "gui_context_lost")
            return
        }
        when (event.rawSlot) {
            SLOT_ENABLED -> update(player, initial.id, clickLocation) { it.copy(enabled = !it.enabled) }
            SLOT_SATURATION -> update(player, initial.id, clickLocation) { it.toggle(FootballEffect.SATURATION) }
            SLOT_WEAKNESS -> update(player, initial.id, clickLocation) { it.toggle(FootballEffect.WEAKNESS) }
            SLOT_BLINDNESS -> update(player, initial.id, clickLocation) { it.toggle(FootballEffect.BLINDNESS) }
            SLOT_BLOCK_BREAK_PROTECTION -> update(player, initial.id, clickLocation) { it.toggle(FootballFieldBuff.BLOCK_BREAK_PROTECTION) }
            SLOT_BALL_RESET -> {
                // Only a shift plus left click resets the ball, so a plain click just shows a
                // hint.
                if (!event.isShiftClick || !event.isLeftClick) {
                    module.sendLiteralMsg(player, "gui_ball_reset_shift")
                    return
                }
                module.resetBall(initial.id).onSuccess {
                    module.sendLiteralMsg(player, "ball_reset_success", "id" to initial.id.value)
                    // Reopening rebuilds the menu so the ball status and controller lore reflect
                    // the reset.
                    open(player, initial.id)
                }.onFailure {
                    module.sendLiteralMsg(player, "operation_failed", "reason" to module.ballResetFailure(it.message))
                }
            }
            SLOT_CLOSE -> player.closeInventory()
        }
    }

    @EventHandler
    fun drag(event: InventoryDragEvent) {
        // Any drag is cancelled while this menu is the top inventory, even one that touches only
        // the player's own slots.
        if (event.view.topInventory.holder is Holder) event.isCancelled = true
    }

    private fun update(
        player: Player,
        id: FootballFieldId,
        clickLocation: FootballLocation,
        transform: (FootballField) -> FootballField,
    ) {
        // The transform runs inside module.updateField on the latest field, and throwing there
        // fails the Result, so a player who has left the updated area gets no change.
        module.updateField(id) {
            // The player must still stand inside the latest version of the field
            if (!it.totalArea.contains(clickLocation)) error("gui-context-lost")
            transform(it)
        }.onSuccess {
            open(player, it.id)
        }.onFailure {
            // The message "gui-context-lost" from the check above, or "field-not-found", closes
            // the menu; any other failure keeps it open and reports a described reason.
            if (it.message == "gui-context-lost" || it.message == "field-not-found") {
                player.closeInventory()
                module.sendLiteralMsg(player, "gui_context_lost")
            } else {
                module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(it.message))
            }
        }
    }

    private fun build(playerId: UUID, field: FootballField): Inventory {
        // The holder must exist before createInventory receives it, and backingInventory is set
        // right after because reading the lateinit property earlier would throw.
        val holder = Holder(playerId, field.id)
        val inventory = Bukkit.createInventory(holder, SIZE, Component.text(module.getMessage("gui_title", "id" to field.id.value)))
        holder.backingInventory = inventory
        inventory.setItem(SLOT_INFO, item(Material.PAPER, module.getMessage("gui_info_name"), listOf(
            module.getMessage("gui_info_id", "id" to field.id.value),
            module.getMessage("gui_info_world", "world" to field.totalArea.world),
            module.getMessage("gui_info_ball", "status" to module.ballRuntimeText(field.id)),
            module.getMessage("gui_info_controller", "player" to module.ballControllerText(field.id)),
        )))
        inventory.setItem(SLOT_ENABLED, toggle(Material.LEVER, module.getMessage("gui_enabled_name"), field.enabled))
        inventory.setItem(SLOT_EFFECT_HELP, item(Material.BOOK, module.getMessage("gui_effect_help_name"), listOf(
            module.getMessage("gui_effect_help_1"),
            module.getMessage("gui_effect_help_2"),
            module.getMessage("gui_effect_help_3"),
            module.getMessage("gui_effect_help_4"),
        )))
        inventory.setItem(SLOT_SATURATION, toggle(Material.GOLDEN_CARROT, module.getMessage("gui_saturation_name"), field.effects.saturation))
        inventory.setItem(SLOT_WEAKNESS, toggle(Material.FERMENTED_SPIDER_EYE, module.getMessage("gui_weakness_name"), field.effects.weakness))
        inventory.setItem(SLOT_BLINDNESS, toggle(Material.INK_SAC, module.getMessage("gui_blindness_name"), field.effects.blindness))
        inventory.setItem(
            SLOT_BLOCK_BREAK_PROTECTION,
            toggle(
                Material.IRON_PICKAXE,
                module.getMessage("gui_block_break_protection_name"),
                field.buffs.blockBreakProtection,
            ),
        )
        // The prefix chooses the help lines, e.g. split controls read gui_ball_help_1 to _3,
        // otherwise gui_ball_help_legacy_1 to _3.
        val ballHelpPrefix = if (module.usesSplitKickControls()) {
            "gui_ball_help"
        } else {
            "gui_ball_help_legacy"
        }
        inventory.setItem(
            SLOT_BALL_HELP,
            item(
                Material.SLIME_BALL,
                module.getMessage("gui_ball_help_name"),
                listOf(
                    module.getMessage("${ballHelpPrefix}_1"),
                    module.getMessage("${ballHelpPrefix}_2"),
                    module.getMessage("${ballHelpPrefix}_3"),
                ),
            ),
        )
        inventory.setItem(
            SLOT_BALL_RESET,
            item(
                Material.RECOVERY_COMPASS,
                module.getMessage("gui_ball_reset_name"),
                listOf(
                    module.getMessage("gui_info_ball", "status" to module.ballRuntimeText(field.id)),
                    module.getMessage("gui_info_controller", "player" to module.ballControllerText(field.id)),
                    module.getMessage("gui_ball_reset_lore"),
                ),
            ),
        )
        inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, module.getMessage("gui_close")))
        return inventory
    }

    /**
     * The lore is a single line, gui_on or gui_off, that follows the current boolean.
     */
    private fun toggle(material: Material, name: String, enabled: Boolean) = item(
        material,
        name,
        listOf(module.getMessage(if (enabled) "gui_on" else "gui_off")),
    )

    /**
     * Italic is switched off explicitly because the client otherwise renders custom item names and
     * lore in italics.
     */
    private fun item(material: Material, name: String, lore: List<String> = emptyList()) = ItemStack(material).apply {
        editMeta { meta ->
            meta.displayName(Component.text(name).decoration(TextDecoration.ITALIC, false))
            meta.lore(lore.map { Component.text(it).decoration(TextDecoration.ITALIC, false) })
        }
    }

    /**
     * Carries the opener and field id, so a click can be tied back to its context without other
     * lookup state.
     */
    private class Holder(val playerId: UUID, val fieldId: FootballFieldId) : InventoryHolder {
        lateinit var backingInventory: Inventory
        override fun getInventory(): Inventory = backingInventory
    }

    /**
     * SIZE 54 is six rows of nine, and slot indices count from 0 row by row, e.g. 49 = 5 × 9 + 4,
     * the middle of the bottom row.
     */
    companion object {
        const val SIZE = 54
        const val SLOT_INFO = 11
        const val SLOT_ENABLED = 15
        const val SLOT_EFFECT_HELP = 18
        const val SLOT_SATURATION = 19
        const val SLOT_WEAKNESS = 20
        const val SLOT_BLINDNESS = 21
        const val SLOT_BLOCK_BREAK_PROTECTION = 22
        const val SLOT_BALL_HELP = 27
        const val SLOT_BALL_RESET = 28
        const val SLOT_CLOSE = 49
    }
}
