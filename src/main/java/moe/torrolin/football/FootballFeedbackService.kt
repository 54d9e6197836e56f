/*
 * Delivers football feedback to online players: a repeating action bar status, short-lived action
 * bar messages, and goal and ball-recovery titles, chat lines, sounds and particles. start and
 * stop are synchronized and advance an epoch counter. Every scheduled callback captures the epoch
 * when it is submitted and re-checks it through accepts, so work queued before a restart or stop
 * is dropped. Announcements build their components once on the calling thread, then fan out
 * through the global scheduler and then each player's own scheduler.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.title.Title

import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory

class FootballFeedbackService(
    private val module: FootballModule,
) {
    companion object {
        /**
         * Lifetime of a transient action bar message in ticks; at 50 ms per tick this is 1500 ms.
         */
        private const val TRANSIENT_TICKS = 30L
    }

    @Volatile
    private var running = false
    @Volatile
    private var settings = FootballFeedbackSettings()
    /**
     * Read and replaced only inside the synchronized start and stop.
     */
    private var task: ScheduledTask? = null
    private val epochs = AtomicLong()
    private val transients = FootballActionBarTransientStore()

    @Synchronized
    fun start(settings: FootballFeedbackSettings) {
        // The new epoch is computed first but published only after the old state is cleared, so
        // callbacks of the new timer, which capture this value, are rejected by accepts until
        // epochs.set runs.
        val epoch = epochs.get() + 1L
        val newTask = if (settings.actionBarEnabled) {
            module.runGlobalTimer(settings.actionBarPeriodTicks, settings.actionBarPeriodTicks) {
                broadcastStatus(epoch)
            }
        } else {
            null
        }
        val oldTask = task
        // Clearing running first makes concurrent callbacks fail accepts while the epoch,
        // transients and settings are swapped.
        running = false
        epochs.set(epoch)
        transients.clear()
        this.settings = settings
        task = newTask
        running = true
        // The old task is cancelled last; if it still fires, its outdated epoch fails accepts. A
        // failed cancel only logs a warning.
        runCatching { oldTask?.cancel() }.onFailure { module.warnBall("Failed to cancel the previous football feedback task") }
    }

    @Synchronized
    fun stop() {
        running = false
        // After this increment no earlier epoch matches, and the next start computes a value above
        // it, so nothing queued before stop can run later.
        epochs.incrementAndGet()
        transients.clear()
        val oldTask = task
        task = null
        runCatching { oldTask?.cancel() }.onFailure { module.warnBall("Failed to cancel the football feedback task") }
    }

    fun submitTransient(playerId: UUID, key: String, vararg replacements: Pair<String, String>) {
        submitTransient(playerId, module.getLiteralMessageComponent(key, *replacements))
    }

    fun submitTransient(playerId: UUID, component: Component) {
        val epoch = epochs.get()
        // Dropped while stopped or while the action bar is disabled, since only the status timer
        // displays transients.
        if (!accepts(epoch) || !settings.actionBarEnabled) return
        // The deadline uses the monotonic clock, for example now plus 50 × 30 = 1500 ms, and
        // italics are switched off explicitly.
        transients.put(playerId, FootballActionBarTransient(epoch, monotonicMillis() + 50L * TRANSIENT_TICKS, component.decoration(TextDecoration.ITALIC, false)))
    }

    fun removePlayer(playerId: UUID) {
        transients.remove(playerId)
    }

    fun announceRecovery(
        field: FootballField,
        reason: FootballRecoveryReason,
        controller: FootballController?,
        guard: () -> Boolean = { true },
    ) {
        // The epoch is captured on the caller's thread and checked three times: here, on the
        // global scheduler and per player, because each hop can run after a stop or restart.
        val epoch = epochs.get()
        if (!accepts(epoch) || !guard()) return
        val recoveringPlayerName = controller?.playerName
        // The color comes from the field's match snapshot for the controller's id, which is null
        // when there is no controller.
        val recoveringPlayerColor = FootballOutFeedbackPolicy.playerColor(module.matches().snapshot(field.id), controller?.playerId)
        val recoveringPlayer = recoveringPlayerName?.let(Component::text)
            ?: module.getLiteralMessageComponent("ball_scorer_unknown")
        val coloredRecoveringPlayer = recoveringPlayer.color(recoveringPlayerColor)
        val title = module.getLiteralMessageComponent("ball_out_title")
        val subtitle = module.getMessageComponent("ball_out_subtitle", "player" to TextReplacement.ComponentValue(coloredRecoveringPlayer))
        // Tick settings become durations at 50 ms per tick, so a fade-in of 10 ticks lasts 500 ms.
        val times = Title.Times.times(
            Duration.ofMillis(50L * settings.titleFadeInTicks),
            Duration.ofMillis(50L * settings.titleStayTicks),
            Duration.ofMillis(50L * settings.titleFadeOutTicks),
        )
        module.runFootballGlobal {
            if (!accepts(epoch) || !guard()) return@runFootballGlobal
            for (playerId in module.onlinePlayerIds()) {
                module.runPlayerIfOnline(playerId) { player ->
                    if (!accepts(epoch) || !guard()) return@runPlayerIfOnline
                    val point = FootballLocation.from(player.location)
                    // This shadows the loop variable with the id of the player actually resolved.
                    val playerId = player.uniqueId
                    if (!FootballFeedbackScope.receivesRecovery(field, point, playerId, reason, controller)) return@runPlayerIfOnline
                    // Every receiver gets the reason's transient message. The title and chat line
                    // are sent only for reasons that show a title. The chat line uses the
                    // uncolored name, while the subtitle uses the colored one.
                    submitTransient(playerId, reason.messageKey)
                    if (reason.showsTitle) {
                        player.showTitle(Title.title(title, subtitle, times))
                        player.sendMessage(module.getMessageComponent("ball_out_chat", "player" to TextReplacement.ComponentValue(recoveringPlayer)))
                    }
                }
            }
        }
    }

    /**
     * Sound, particle and title timings come from the settings argument, not from the settings
     * stored by start.
     */
    fun announceGoal(
        field: FootballField,
        goal: FootballGoalLock,
        location: Location,
        settings: FootballFeedbackSettings,
        ownGoal: Boolean = false,
        guard: () -> Boolean = { true },
    ) {
        val epoch = epochs.get()
        if (!accepts(epoch) || !guard()) return
        // Particles spawn right away on the calling thread, guarded only by the first epoch check.
        spawnParticles(location, settings)
        val side = sideTextComponent(goal.scoringSide)
        val scorer = (goal.scorer?.playerName?.let(Component::text) ?: module.getLiteralMessageComponent("ball_scorer_unknown"))
        val titleKeys = FootballGoalFeedbackPolicy.keys(goal.scoringSide, ownGoal)
        val title = module.getLiteralMessageComponent(titleKeys.title)
        // The scorer fills both the "scorer" and "player" placeholders, so either key works in the
        // subtitle template.
        val subtitle = module.getMessageComponent(titleKeys.subtitle, "scorer" to TextReplacement.ComponentValue(scorer), "player" to TextReplacement.ComponentValue(scorer))
        val times = Title.Times.times(Duration.ofMillis(50L * settings.titleFadeInTicks), Duration.ofMillis(50L * settings.titleStayTicks), Duration.ofMillis(50L * settings.titleFadeOutTicks))
        module.runFootballGlobal {
            if (!accepts(epoch) || !guard()) return@runFootballGlobal
            for (playerId in module.onlinePlayerIds()) {
                module.runPlayerIfOnline(playerId) { player ->
                if (!accepts(epoch) || !guard() || !FootballFeedbackScope.contains(field, FootballLocation.from(player.location))) return@runPlayerIfOnline
                player.showTitle(Title.title(title, subtitle, times))
                player.sendMessage(module.getMessageComponent("ball_goal_chat", "side" to TextReplacement.ComponentValue(side), "scorer" to TextReplacement.ComponentValue(scorer)))
                if (ownGoal) player.sendMessage(module.getMessageComponent("match_own_goal", "player" to TextReplacement.ComponentValue(scorer)))
                // The sound name is resolved again for each player; a name that cannot be resolved
                // plays nothing.
                resolveSound(settings.goalSound)?.let { sound ->
                    player.playSound(player.location, sound, SoundCategory.PLAYERS, settings.goalSoundVolume, settings.goalSoundPitch)
                }
                }
            }
        }
    }

    private fun broadcastStatus(epoch: Long) {
        if (!accepts(epoch)) return
        // Filtered once per tick and shared by every player callback of this run.
        val views = module.ballFeedbackViews()
            .filter { it.field.enabled && it.status == FootballBallStatus.SPAWNED }
        for (playerId in module.onlinePlayerIds()) {
            module.runPlayerIfOnline(playerId) { player ->
                if (!accepts(epoch)) return@runPlayerIfOnline
                val location = FootballLocation.from(player.location)
                // If fields overlap, the first matching view wins.
                val view = views.firstOrNull { FootballFeedbackScope.contains(it.field, location) }
                val dash = module.dashProgress(player, monotonicMillis())
                val transient = transients.current(player.uniqueId, epoch, monotonicMillis())
                // Nothing is sent when there is no view, dash or transient, so the action bar is
                // left untouched.
                if (view == null && dash == null && transient == null) return@runPlayerIfOnline
                // With a goal lock, the primary text shows the goal prefix, the side and the
                // scorer. Otherwise it shows the control prefix and the controller, or the "none"
                // message, which also covers players outside every field.
                val primary = view?.goal?.let { goal ->
                    module.getMessageComponent("ball_actionbar_goal_prefix", "side" to TextReplacement.ComponentValue(sideTextComponent(goal.scoringSide)))
                        .append(Component.text(goal.scorer?.playerName ?: module.getMessage("ball_scorer_unknown"), NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false))
                } ?: module.getLiteralMessageComponent("ball_actionbar_control_prefix")
                    .append(Component.text(view?.controller?.playerName ?: module.getMessage("ball_controller_none"), NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false))
                // A pending transient replaces the dash bar rather than sitting next to it.
                val secondary = transient ?: dash?.let(::dashComponent)
                player.sendActionBar(FootballActionBarComposer.compose(FootballActionBarView(primary, secondary), module.getLiteralMessageComponent("ball_actionbar_separator")))
            }
        }
    }

    private fun dashComponent(progress: FootballDashProgressView): Component = module
        .getLiteralMessageComponent("ball_actionbar_dash_label").append(FootballActionBarComposer.dashBar(
            progress.progress,
            module.getLiteralMessageComponent("ball_actionbar_dash_filled"),
            module.getLiteralMessageComponent("ball_actionbar_dash_full"),
            module.getLiteralMessageComponent("ball_actionbar_dash_empty"),
        ))

    /**
     * Built on nanoTime, so it is immune to wall-clock changes and only meaningful for comparing
     * deadlines.
     */
    private fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

    /**
     * Any side other than RED renders as blue.
     */
    private fun sideTextComponent(side: FootballScoringSide): Component = module.getLiteralMessageComponent(
        if (side == FootballScoringSide.RED) {
            "ball_side_red"
        } else {
            "ball_side_blue"
        },
    )

    // Work scheduled before the latest start/stop carries an outdated epoch and is dropped.
    private fun accepts(epoch: Long): Boolean = running && epochs.get() == epoch

    /**
     * A zero or negative count, an unknown particle name or an exception from spawning all skip
     * the effect silently. The spread is 0.6 on each axis and the speed is 0.04.
     */
    private fun spawnParticles(location: Location, feedback: FootballFeedbackSettings) {
        if (feedback.goalParticleCount <= 0) return
        val particle = runCatching { Particle.valueOf(feedback.goalParticle.uppercase()) }.getOrNull() ?: return
        runCatching { location.world.spawnParticle(particle, location, feedback.goalParticleCount, 0.6, 0.6, 0.6, 0.04) }
    }

    private fun resolveSound(raw: String): Sound? {
        // First the lowercased text is parsed as a namespaced key and looked up in the sound
        // registry. If parsing fails or the key is absent, the uppercased text is tried as an enum
        // constant name.
        runCatching { NamespacedKey.fromString(raw.lowercase()) }.getOrNull()?.let { key -> Registry.SOUNDS.get(key)?.let { return it } }
        return runCatching { Sound.valueOf(raw.uppercase()) }.getOrNull()
    }
}
