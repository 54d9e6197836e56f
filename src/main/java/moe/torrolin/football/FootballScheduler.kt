/*
 * Callers pass plain lambdas to Folia's global, region and entity schedulers. Every delay and
 * period is raised to at least one tick. Player and entity tasks recheck, when they run, that
 * their target is still online or valid.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

/**
 * Thin adapter over Folia's schedulers. Player and entity callbacks are
 * routed through the owning entity's scheduler.
 */
internal class FootballScheduler(
    private val plugin: Plugin,
) {
    fun runGlobal(action: () -> Unit): ScheduledTask =
        Bukkit.getGlobalRegionScheduler().run(plugin) { action() }

    fun runGlobalLater(
        delayTicks: Long,
        action: () -> Unit,
    ): ScheduledTask =
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, { action() }, delayTicks.coerceAtLeast(1L))

    fun runGlobalTimer(
        initialDelayTicks: Long,
        periodTicks: Long,
        action: () -> Unit,
    ): ScheduledTask =
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(
            plugin,
            { action() },
            initialDelayTicks.coerceAtLeast(1L),
            periodTicks.coerceAtLeast(1L),
        )

    /**
     * Looks the player up by id on the global scheduler first. If the player is not found, the
     * action is skipped; otherwise it hops onto the player's own scheduler.
     */
    fun runIfOnline(
        playerId: UUID,
        action: (Player) -> Unit,
    ) {
        runGlobal {
            val player = Bukkit.getPlayer(playerId) ?: return@runGlobal
            // A null retired callback means nothing runs instead if the player is removed before
            // the task executes.
            player.scheduler.run(plugin, { if (player.isOnline) action(player) }, null)
        }
    }

    /**
     * Returns null when the player's scheduler no longer accepts tasks.
     */
    fun runPlayerLater(
        player: Player,
        delayTicks: Long,
        action: (Player) -> Unit,
    ): ScheduledTask? =
        player.scheduler.runDelayed(
            plugin,
            { if (player.isOnline) action(player) },
            null,
            delayTicks.coerceAtLeast(1L),
        )

    fun runPlayerTimer(
        player: Player,
        initialDelayTicks: Long,
        periodTicks: Long,
        action: (Player, ScheduledTask) -> Unit,
    ): ScheduledTask? =
        player.scheduler.runAtFixedRate(
            plugin,
            { task ->
                if (player.isOnline) {
                    action(player, task)
                } else {
                    // Cancels the repeating task once the player is offline, so it stops firing.
                    task.cancel()
                }
            },
            null,
            initialDelayTicks.coerceAtLeast(1L),
            periodTicks.coerceAtLeast(1L),
        )

    /**
     * Skips the action if the entity is no longer valid when the task runs.
     */
    fun runEntity(
        entity: Entity,
        action: (Entity) -> Unit,
    ): ScheduledTask? =
        entity.scheduler.run(plugin, { if (entity.isValid) action(entity) }, null)

    fun runAtLocation(
        location: Location,
        action: () -> Unit,
    ): ScheduledTask =
        Bukkit.getRegionScheduler().run(plugin, location) { action() }

    fun runAtLocationLater(
        location: Location,
        delayTicks: Long,
        action: () -> Unit,
    ): ScheduledTask =
        Bukkit.getRegionScheduler().runDelayed(
            plugin,
            location,
            { action() },
            delayTicks.coerceAtLeast(1L),
        )
}
