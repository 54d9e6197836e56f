/*
 * Periodically gives potion effects to survival players standing in an active football field. A
 * global timer, started by start(), picks the active fields on each pass and then schedules one
 * refresh per online player. Each refresh locates the player's field, checks eligibility against
 * the module's current active-area settings, and applies the effects the field enables. stop()
 * cancels the timer.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import org.bukkit.GameMode
import org.bukkit.entity.Player
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

internal class FootballEffectsService(private val module: FootballModule) {
    /**
     * Holds the running timer so stop() can cancel it; null before start() and after stop().
     */
    private var task: ScheduledTask? = null

    fun start() {
        task = module.runGlobalTimer(FootballEffectPolicy.REFRESH_TICKS, FootballEffectPolicy.REFRESH_TICKS) {
            val activeFields = FootballEffectRefreshPlan.activeFields(module.fields().values)
            // Skips all per-player scheduling on passes where no field is active.
            if (activeFields.isEmpty()) return@runGlobalTimer
            module.onlinePlayerIds().forEach { id ->
                module.runPlayerIfOnline(id) { player -> refresh(player, activeFields) }
            }
        }
    }

    fun stop() {
        task?.cancel()
        task = null
    }

    private fun refresh(player: Player, activeFields: Collection<FootballField>) {
        val location = FootballLocation.from(player.location)
        val active = FootballFieldLocator.locate(activeFields, location) ?: return
        if (!FootballEffectPolicy.eligible(active, location, player.gameMode == GameMode.SURVIVAL, module.currentActiveAreaSettings())) return
        if (active.effects.saturation) apply(player, PotionEffectType.SATURATION, 0)
        if (active.effects.weakness) apply(player, PotionEffectType.WEAKNESS, 10)
        if (active.effects.blindness) apply(player, PotionEffectType.BLINDNESS, 0)
    }

    // Leaves a stronger existing effect of the same type untouched.
    private fun apply(player: Player, type: PotionEffectType, amplifier: Int) {
        val current = player.getPotionEffect(type)
        // An equal amplifier is replaced, which renews the duration: with weakness already at
        // amplifier 10, the effect is re-added; at 11 it is kept.
        if (current != null && current.amplifier > amplifier) return
        // The boolean arguments make the effect ambient, hide its particles and show its icon.
        player.addPotionEffect(PotionEffect(type, FootballEffectPolicy.DURATION_TICKS, amplifier, true, false, true))
    }
}
