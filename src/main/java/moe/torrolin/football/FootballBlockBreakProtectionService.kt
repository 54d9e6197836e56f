/*
 * Cancels block damage, breaking and placing by players outside creative mode wherever
 * FootballBlockBreakProtectionPolicy reports the block position as protected. Each event type is
 * checked twice. The first check runs at LOWEST priority. The second runs at HIGHEST, only if the
 * event is not cancelled by then, so a listener in between that uncancels a protected event gets
 * it cancelled again. The field list and active-area settings are read from the supplied lambdas
 * on every check, so each check sees their current values.
 */
package moe.torrolin.football

import org.bukkit.GameMode
import org.bukkit.block.Block
import org.bukkit.block.BlockState
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockDamageEvent
import org.bukkit.event.block.BlockMultiPlaceEvent
import org.bukkit.event.block.BlockPlaceEvent

/**
 * activeAreaSettings builds a fresh default FootballActiveAreaSettings on each call unless
 * replaced, while fields has no default and must be supplied.
 */
class FootballBlockBreakProtectionService(
    private val activeAreaSettings: () -> FootballActiveAreaSettings = {
        FootballActiveAreaSettings()
    },
    private val fields: () -> Collection<FootballField>,
) : Listener {
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    fun onBlockDamage(event: BlockDamageEvent) {
        if (isProtected(event.player, event.block)) {
            event.isCancelled = true
        }
    }

    // This runs after the other listeners and repeats the protection check on a still-uncancelled
    // event, so the policy has the final say.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBlockDamageFinal(event: BlockDamageEvent) {
        if (!event.isCancelled) {
            onBlockDamage(event)
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    fun onBlockBreak(event: BlockBreakEvent) {
        if (isProtected(event.player, event.block)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBlockBreakFinal(event: BlockBreakEvent) {
        if (!event.isCancelled) {
            onBlockBreak(event)
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    fun onBlockPlace(event: BlockPlaceEvent) {
        if (isProtected(event.player, event)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    fun onBlockPlaceFinal(event: BlockPlaceEvent) {
        if (!event.isCancelled) {
            onBlockPlace(event)
        }
    }

    // Creative players skip the policy entirely; for everyone else the block becomes a
    // world-name-plus-coordinates point.
    private fun isProtected(player: Player, block: Block): Boolean {
        if (player.gameMode == GameMode.CREATIVE) {
            return false
        }
        return FootballBlockBreakProtectionPolicy.isProtected(
            fields(),
            block.toPoint(),
            activeAreaSettings(),
        )
    }

    private fun isProtected(player: Player, event: BlockPlaceEvent): Boolean {
        if (player.gameMode == GameMode.CREATIVE) return false
        // Both suppliers are read once here, so every position in a multi-place check uses the
        // same snapshot.
        val currentFields = fields()
        val currentActiveAreaSettings = activeAreaSettings()
        // A multi-place event is cancelled as a whole if any one of its replaced positions is
        // protected.
        val multiPlaceEvent = event as? BlockMultiPlaceEvent
        if (multiPlaceEvent != null) {
            return multiPlaceEvent.replacedBlockStates.any { state ->
                FootballBlockBreakProtectionPolicy.isProtected(currentFields, state.toPoint(), currentActiveAreaSettings)
            }
        }
        return FootballBlockBreakProtectionPolicy.isProtected(
            currentFields,
            event.blockPlaced.toPoint(),
            currentActiveAreaSettings,
        )
    }

    private fun Block.toPoint(): FootballBlockPoint {
        return FootballBlockPoint(world.name, x, y, z)
    }

    private fun BlockState.toPoint(): FootballBlockPoint {
        return FootballBlockPoint(world.name, x, y, z)
    }
}
