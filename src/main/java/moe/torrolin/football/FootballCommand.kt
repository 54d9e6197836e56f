/*
 * Handles the plugin's command as a Paper BasicCommand: execute and suggest forward the sender to
 * handle and tabComplete. handle first asks FootballCommandPermissionPolicy whether the lowercased
 * first argument is allowed, and only then dispatches to the module, its selection helper or a
 * private handler. Every handler reports back through message keys passed to module.sendLiteralMsg
 * or sendLiteralRaw instead of throwing. Deleting a field takes two calls, linked through the
 * deleteConfirmations map keyed by player and field id. The region and ball setters refuse while
 * the player has a creation session open.
 */
package moe.torrolin.football

import io.papermc.paper.command.brigadier.BasicCommand
import io.papermc.paper.command.brigadier.CommandSourceStack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * All state lives in the module except the pending delete confirmations, which this command keeps
 * itself.
 */
class FootballCommand(
    private val module: FootballModule,
) : BasicCommand {
    /**
     * Paper's source stack is reduced to its CommandSender, so handle can also be called directly
     * with any sender.
     */
    override fun execute(source: CommandSourceStack, args: Array<String>) = handle(source.sender, args)

    override fun suggest(source: CommandSourceStack, args: Array<String>): Collection<String> = tabComplete(source.sender, args)

    /**
     * Blank arguments give a null subcommand, and the policy is still consulted, so even the help
     * text depends on what the policy allows for null.
     */
    fun handle(sender: CommandSender, args: Array<String>) {
        val subcommand = args.firstOrNull()?.lowercase()
        if (!FootballCommandPermissionPolicy.allows(
                subcommand = subcommand,
                hasAdmin = sender.hasPermission("yuifootball.admin"),
                hasReferee = sender.hasPermission("yuifootball.referee"),
            )
        ) {
            module.sendLiteralMsg(sender, "no_permission")
            return
        }

        if (args.isEmpty()) {
            module.sendLiteralRaw(sender, "help")
            return
        }

        // Player-only branches go through player(), which sends "player_only" and returns null for
        // other senders, so the let block is skipped.
        when (subcommand) {
            "create" -> create(sender, args)
            "confirm" -> player(sender)?.let(::confirm)
            "back" -> player(sender)?.let { player ->
                if (!module.selection().back(player)) module.sendLiteralMsg(player, "no_creation")
            }
            "cancel" -> player(sender)?.let { player ->
                if (!module.selection().cancel(player.uniqueId)) module.sendLiteralMsg(player, "no_creation")
            }
            "tool" -> player(sender)?.let(module.selection()::giveTool)
            REFEREE_SUBCOMMAND -> player(sender)?.let(module::giveRefereeTool)
            "pos1" -> player(sender)?.let { module.selection().setManualPoint(it, true) }
            "pos2" -> player(sender)?.let { module.selection().setManualPoint(it, false) }
            "settotal" -> setRegion(sender, args)
            "setfield" -> setRegion(sender, args)
            "setredgoal" -> setRegion(sender, args)
            "setbluegoal" -> setRegion(sender, args)
            "setball" -> setBall(sender, args)
            "info" -> info(sender, args)
            "reset" -> reset(sender, args)
            "skin" -> player(sender)?.let { module.setCurrentFieldSkin(it, args.getOrNull(1)) }
            "testball" -> player(sender)?.let { module.spawnTemporaryBall(it, args.getOrNull(1)) }
            "enable" -> setEnabled(sender, args, true)
            "disable" -> setEnabled(sender, args, false)
            "delete" -> delete(sender, args)
            "gui" -> player(sender)?.let { module.openGui(it) }
            "reload" -> reload(sender)
            else -> module.sendLiteralRaw(sender, "help")
        }
    }

    /**
     * runCatching turns any exception from reload into an "operation_failed" message. The reason
     * is the exception message, or its class's simple name when the message is null. The count is
     * read after the reload, so it shows the newly loaded fields.
     */
    private fun reload(sender: CommandSender) {
        runCatching {
            module.reload()
        }.onSuccess {
            module.sendLiteralMsg(sender, "reload_success", "count" to module.fields().size.toString())
        }.onFailure { exception ->
            module.sendLiteralMsg(sender, "operation_failed", "reason" to (exception.message ?: exception::class.java.simpleName))
        }
    }

    /**
     * An existing id is rejected here, before a creation session is started for the player.
     */
    private fun create(sender: CommandSender, args: Array<String>) {
        val player = player(sender) ?: return
        val id = readId(sender, args.getOrNull(1)) ?: return
        if (module.fieldExists(id)) {
            module.sendLiteralMsg(sender, "field_exists", "id" to id.value)
            return
        }
        module.selection().startCreation(player, id).onFailure { exception ->
            module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(exception.message))
        }
    }

    private fun confirm(player: Player) {
        module.selection().confirm(player).onFailure { exception ->
            module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(exception.message))
        }
    }

    /**
     * Only settotal, setfield, setredgoal and setbluegoal reach this method. That is why the else
     * branch below stands for setbluegoal. args[0] is safe because handle returns early on empty
     * arguments.
     */
    private fun setRegion(sender: CommandSender, args: Array<String>) {
        val player = player(sender) ?: return
        if (module.selection().hasSession(player.uniqueId)) {
            module.sendLiteralMsg(player, "manual_blocked_by_creation")
            return
        }
        val id = readId(sender, args.getOrNull(1)) ?: return
        // The cuboid comes from the player's manual pos1/pos2 selection; a null cuboid means the
        // selection is incomplete.
        val cuboid = module.selection().selection(player.uniqueId).cuboid()
        if (cuboid == null) {
            module.sendLiteralMsg(player, "selection_incomplete")
            return
        }
        module.updateField(id) { field ->
            when (args[0].lowercase()) {
                "settotal" -> field.copy(totalArea = cuboid)
                "setfield" -> field.copy(playArea = cuboid)
                "setredgoal" -> field.copy(redGoal = cuboid)
                else -> field.copy(blueGoal = cuboid)
            }
        }.onSuccess {
            // The manual selection is cleared only after a successful update, so a failed update
            // keeps the points for another try.
            module.selection().clearManual(player.uniqueId)
            module.sendLiteralMsg(player, "field_updated", "id" to id.value)
        }.onFailure { exception ->
            module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(exception.message))
        }
    }

    /**
     * Records the player's current location as the ball spawn through FootballLocation.from; no
     * selection is needed.
     */
    private fun setBall(sender: CommandSender, args: Array<String>) {
        val player = player(sender) ?: return
        if (module.selection().hasSession(player.uniqueId)) {
            module.sendLiteralMsg(player, "manual_blocked_by_creation")
            return
        }
        val id = readId(sender, args.getOrNull(1)) ?: return
        module.updateField(id) { it.copy(ballSpawn = FootballLocation.from(player.location)) }
            .onSuccess { module.sendLiteralMsg(player, "field_updated", "id" to id.value) }
            .onFailure { exception -> module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(exception.message)) }
    }

    /**
     * Unlike the setters above, this works for non-player senders such as the console.
     */
    private fun setEnabled(sender: CommandSender, args: Array<String>, enabled: Boolean) {
        val id = readId(sender, args.getOrNull(1)) ?: return
        module.updateField(id) { it.copy(enabled = enabled) }
            .onSuccess { module.sendLiteralMsg(sender, if (enabled) "field_enabled" else "field_disabled", "id" to id.value) }
            .onFailure { exception -> module.sendLiteralMsg(sender, "operation_failed", "reason" to module.describeFailure(exception.message)) }
    }

    /**
     * The world shown comes from the field's totalArea, and ball and controller text come from the
     * module's runtime state, not from the stored field.
     */
    private fun info(sender: CommandSender, args: Array<String>) {
        val id = readId(sender, args.getOrNull(1)) ?: return
        val field = module.field(id)
        if (field == null) {
            module.sendLiteralMsg(sender, "field_not_found", "id" to id.value)
            return
        }
        module.sendLiteralRaw(
            sender,
            "info",
            "id" to id.value,
            "world" to field.totalArea.world,
            "enabled" to field.enabled.toString(),
            "ball" to module.ballRuntimeText(id),
            "controller" to module.ballControllerText(id),
            "saturation" to field.effects.saturation.toString(),
            "weakness" to field.effects.weakness.toString(),
            "blindness" to field.effects.blindness.toString(),
            "block_break_protection" to field.buffs.blockBreakProtection.toString(),
        )
    }

    private fun reset(sender: CommandSender, args: Array<String>) {
        val id = readId(sender, args.getOrNull(1)) ?: return
        // Failures are described with ballResetFailure, not describeFailure.
        module.resetBall(id)
            .onSuccess { module.sendLiteralMsg(sender, "ball_reset_success", "id" to id.value) }
            .onFailure { exception -> module.sendLiteralMsg(sender, "operation_failed", "reason" to module.ballResetFailure(exception.message)) }
    }

    /**
     * Deletion archives the field through disableAndArchiveField after the request is confirmed.
     */
    private fun delete(sender: CommandSender, args: Array<String>) {
        val player = player(sender) ?: return
        val id = readId(sender, args.getOrNull(1)) ?: return
        if (module.field(id) == null) {
            module.sendLiteralMsg(player, "field_not_found", "id" to id.value)
            return
        }

        // Deletion only happens when "confirm" follows an earlier request within the confirmation window.
        val confirmationKey = player.uniqueId to id
        // Milliseconds come from the monotonic nanoTime clock, so changes to the wall clock do not
        // move the window.
        val now = System.nanoTime() / 1_000_000L
        // Expired requests from all players are dropped on every call. Example: a request at 1000
        // ms followed by confirm at 32000 ms finds its entry already pruned (31000 > 30000), so it
        // is recorded again and the prompt is resent.
        deleteConfirmations.entries.removeIf { now - it.value > DELETE_CONFIRM_MILLIS }
        // Kotlin's nullable String.equals returns false for a null receiver, so a missing third
        // argument counts as a new request.
        if (args.getOrNull(2).equals("confirm", true)) {
            val confirmedAt = deleteConfirmations[confirmationKey]
            // Example: a request at 1000 ms and confirm at 25000 ms give 24000 ≤ 30000, so the
            // field is archived.
            if (confirmedAt != null && now - confirmedAt <= DELETE_CONFIRM_MILLIS) {
                module.disableAndArchiveField(id)
                    .onSuccess { module.sendLiteralMsg(player, "field_archived", "id" to id.value) }
                    .onFailure { exception -> module.sendLiteralMsg(player, "operation_failed", "reason" to module.describeFailure(exception.message)) }
                // The entry is removed whatever the archive outcome, so after a failure a new
                // request is needed before confirming again.
                deleteConfirmations.remove(confirmationKey)
                return
            }
        }
        // A first request, a refresh or a confirm without a live request all store the current
        // time, which starts a new 30-second window.
        deleteConfirmations[confirmationKey] = now
        module.sendLiteralMsg(player, "delete_confirm", "id" to id.value)
    }

    private fun player(sender: CommandSender): Player? = (sender as? Player).also {
        if (it == null) module.sendLiteralMsg(sender, "player_only")
    }

    /**
     * A missing id argument gives "usage"; an id that FootballFieldId.parse rejects gives
     * "invalid_id". Both return null so callers stop.
     */
    private fun readId(sender: CommandSender, raw: String?): FootballFieldId? {
        if (raw == null) {
            module.sendLiteralMsg(sender, "usage")
            return null
        }
        // sendLiteralMsg's result is discarded by let { null }, so the expression yields null
        // after the message is sent.
        return FootballFieldId.parse(raw) ?: module.sendLiteralMsg(sender, "invalid_id", "id" to raw).let { null }
    }

    /**
     * Suggestions are filtered by case-insensitive prefix. Only admins get anything past the first
     * argument.
     */
    fun tabComplete(sender: CommandSender, args: Array<String>): List<String> {
        val hasAdmin = sender.hasPermission("yuifootball.admin")
        return when (args.size) {
            // With no arguments the empty prefix matches every subcommand the policy lists for
            // this sender's permissions.
            0, 1 -> FootballCommandPermissionPolicy.subcommands(
                hasAdmin = hasAdmin,
                hasReferee = sender.hasPermission("yuifootball.referee"),
            ).filter {
                it.startsWith(args.firstOrNull().orEmpty(), ignoreCase = true)
            }
            2 -> when {
                !hasAdmin -> emptyList()
                // "create" is not in FIELD_COMMANDS, because it takes a new id rather than an
                // existing one.
                args[0].lowercase() in FIELD_COMMANDS -> module.fieldIds().filter { it.startsWith(args[1], ignoreCase = true) }
                args[0].equals("testball", ignoreCase = true) -> module.onlinePlayerNames()
                    .filter { it.startsWith(args[1], ignoreCase = true) }
                // "reset" is offered alongside player names as the second argument of skin.
                args[0].equals("skin", ignoreCase = true) ->
                    (listOf("reset") + module.onlinePlayerNames())
                        .filter { it.startsWith(args[1], ignoreCase = true) }
                else -> emptyList()
            }
            // Only delete takes a third argument, the literal "confirm".
            3 -> if (hasAdmin && args[0].equals("delete", ignoreCase = true)) {
                listOf("confirm").filter { it.startsWith(args[2], ignoreCase = true) }
            } else emptyList()
            else -> emptyList()
        }
    }

    companion object {
        /**
         * Lists every name the when in handle dispatches, with REFEREE_SUBCOMMAND in place of its
         * literal.
         */
        internal val SUBCOMMANDS = listOf(
            "create", "confirm", "back", "cancel", "tool", REFEREE_SUBCOMMAND, "pos1", "pos2",
            "settotal", "setfield", "setredgoal", "setbluegoal", "setball",
            "info", "reset", "skin", "testball",
            "enable", "disable", "delete", "reload", "gui",
        )

        /**
         * Subcommands whose second argument is an existing field id; tabComplete uses this set to
         * suggest ids.
         */
        internal val FIELD_COMMANDS = setOf(
            "settotal", "setfield", "setredgoal", "setbluegoal", "setball",
            "info", "reset", "enable", "disable", "delete",
        )

        const val REFEREE_SUBCOMMAND = "referee"
        /**
         * Time allowed between a delete request and its confirm.
         */
        const val DELETE_CONFIRM_MILLIS = 30_000L
    }

    /**
     * Keys pair player and field, so one player's pending deletes of different fields are tracked
     * separately. The concurrent map allows removeIf on its entries while other calls add to it.
     */
    private val deleteConfirmations = ConcurrentHashMap<Pair<UUID, FootballFieldId>, Long>()
}
