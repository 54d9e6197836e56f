package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.Locale
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory
import org.bukkit.World
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityRemoveEvent

/**
 * Facade over the football field GUI, match presentation, scheduling and ball services.
 */
class FootballModule(private val plugin: YuiFootballPlugin) {
    private lateinit var gui: FootballFieldGui
    private lateinit var ballService: FootballBallLifecycleService
    private lateinit var matchPresentation: FootballMatchPresentation
    @Volatile
    private lateinit var ballSettings: FootballBallSettings
    private val kickFeedbackLimiter = FootballKickFeedbackLimiter()

    companion object

    fun showMatchReport(player: Player, result: FootballMatchResult) {
        matchPresentation.showReport(player, result)
    }

    fun announceMatchAction(
        fieldId: FootballFieldId,
        titleKey: String,
        subtitleKey: String,
        chatKey: String,
        vararg placeholders: Pair<String, String>
    ) {
        matchPresentation.announceFieldAction(fieldId, titleKey, subtitleKey, chatKey, *placeholders)
    }

    fun announceMatchStarted(snapshot: FootballMatchSnapshot) {
        matchPresentation.announceMatchStarted(snapshot)
    }

    fun announceScoreAdjusted(snapshot: FootballMatchSnapshot, side: FootballMatchSide, delta: Int) {
        matchPresentation.announceScoreAdjusted(snapshot, side, delta)
    }

    fun announceRefereeBroadcast(fieldId: FootballFieldId, refereeName: String, content: String) {
        matchPresentation.announceRefereeBroadcast(fieldId, refereeName, content)
    }

    fun openGui(player: Player, id: FootballFieldId? = null) {
        if (id == null) gui.openCurrent(player) else gui.open(player, id)
    }

    fun runGlobalTimer(initial: Long, period: Long, action: () -> Unit): ScheduledTask =
        plugin.scheduler.runGlobalTimer(initial, period, action)

    fun runFootballGlobal(action: () -> Unit): ScheduledTask = plugin.scheduler.runGlobal(action)

    fun runFootballGlobalLater(delay: Long, action: () -> Unit): ScheduledTask =
        plugin.scheduler.runGlobalLater(delay, action)

    fun runPlayerIfOnline(id: UUID, action: (Player) -> Unit) {
        plugin.scheduler.runIfOnline(id, action)
    }

    fun runPlayerLater(player: Player, delay: Long, action: (Player) -> Unit) =
        plugin.scheduler.runPlayerLater(player, delay, action)

    fun runPlayerTimer(
        player: Player,
        initial: Long,
        period: Long,
        action: (Player, ScheduledTask) -> Unit
    ) = plugin.scheduler.runPlayerTimer(player, initial, period, action)

    fun runAtBallLocation(location: Location, action: () -> Unit): ScheduledTask =
        plugin.scheduler.runAtLocation(location, action)

    fun runAtBallLocationLater(location: Location, delay: Long, action: () -> Unit): ScheduledTask =
        plugin.scheduler.runAtLocationLater(location, delay, action)

    fun runBallEntity(
        entity: Entity,
        guard: () -> Boolean = { true },
        action: (Entity) -> Unit
    ): ScheduledTask? = plugin.scheduler.runEntity(entity) { current -> if (guard()) action(current) }

    fun removeBallEntity(entity: Entity) {
        plugin.scheduler.runEntity(entity) { it.remove() }
    }

    fun moveBallEntity(
        entity: Entity,
        location: Location,
        guard: () -> Boolean = { true },
        onFailure: () -> Unit = {},
        beforeMove: (Entity) -> Unit = {}
    ) {
        // Failure is reported on three paths: the guard rejects at run time, the teleport throws,
        // or no task is queued. onFailure always runs on the global scheduler, never on the
        // entity's thread.
        val queued = plugin.scheduler.runEntity(entity) { current ->
            if (!guard()) {
                reportBallEntityFailure(onFailure)
                return@runEntity
            }
            beforeMove(current)
            // Only a synchronous throw from teleportAsync counts as a failure here; the returned
            // future's outcome is not inspected.
            val moved = runCatching { current.teleportAsync(location) }.isSuccess
            if (!moved) reportBallEntityFailure(onFailure)
        }
        // A null task means the scheduler did not queue the work, so the caller still gets its
        // failure callback.
        if (queued == null) reportBallEntityFailure(onFailure)
    }

    /** Runs the failure callback on the global scheduler, ignoring scheduling errors. */
    fun reportBallEntityFailure(action: () -> Unit) {
        runCatching { plugin.scheduler.runGlobal(action) }
    }

    fun playBallKick(location: Location, settings: FootballKickSoundSettings) {
        // Tries a namespaced registry key first (lowercased), then the legacy Sound enum name
        // (uppercased); an unknown name plays nothing.
        val sound = (NamespacedKey.fromString(settings.sound.lowercase(Locale.ROOT))
            ?.let(Registry.SOUNDS::get)
            ?: runCatching { Sound.valueOf(settings.sound.uppercase(Locale.ROOT)) }.getOrNull())
            ?: return
        location.world.playSound(location, sound, SoundCategory.PLAYERS, settings.volume, settings.pitch)
    }

    fun onlinePlayerIds(): List<UUID> = Bukkit.getOnlinePlayers().map(Player::getUniqueId)

    /**
     * A cached Player handle may still be returned after logout, so the online check is repeated.
     */
    fun onlinePlayer(id: UUID): Player? = Bukkit.getPlayer(id)?.takeIf(Player::isOnline)

    fun world(name: String): World? = Bukkit.getWorld(name)

    /**
     * Before the ball service is initialized, every ball query falls back to a neutral value
     * instead of throwing.
     */
    fun ballStatus(id: FootballFieldId): FootballBallStatus =
        if (::ballService.isInitialized) ballService.status(id) else FootballBallStatus.DISABLED

    fun ballStatusText(id: FootballFieldId): String =
        getMessage(ballStatus(id).messageKey)

    fun ballRuntimeText(id: FootballFieldId): String {
        val view = if (::ballService.isInitialized) ballService.feedbackView(id) else null
        // A locked goal takes priority over the plain ball status text.
        return if (view?.goal != null) getMessage("ball_runtime_goal_locked") else ballStatusText(id)
    }

    fun ballControllerText(id: FootballFieldId): String =
        if (::ballService.isInitialized) {
            ballService.feedbackView(id)?.controller?.playerName ?: getMessage("ball_controller_none")
        } else {
            getMessage("ball_controller_none")
        }

    fun ballFeedbackViews(): List<FootballBallFeedbackView> =
        if (::ballService.isInitialized) ballService.feedbackViews() else emptyList()

    /**
     * Unlike the ball-service readers, this has no initialization guard and throws if settings
     * were never assigned.
     */
    fun ballDiameter(): Double = ballSettings.diameter

    fun onBallChunkLoad(world: String, chunkX: Int, chunkZ: Int) {
        if (::ballService.isInitialized) ballService.onChunkLoad(world, chunkX, chunkZ)
    }

    fun onBallEntityRemoved(entity: Entity, cause: EntityRemoveEvent.Cause) {
        if (::ballService.isInitialized) ballService.onEntityRemoved(entity, cause)
    }

    fun updateBallPlayer(snapshot: FootballPlayerSnapshot) {
        if (::ballService.isInitialized) ballService.updatePlayer(snapshot)
    }

    fun updateBallPlayerSneaking(snapshot: FootballPlayerSnapshot) {
        if (::ballService.isInitialized) ballService.updatePlayerSneaking(snapshot)
    }

    fun removeBallPlayer(id: UUID) {
        if (::ballService.isInitialized) ballService.removePlayer(id)
        // The kick limiter is cleared even when the ball service was never initialized, so
        // per-player entries do not outlive the player.
        kickFeedbackLimiter.removePlayer(id)
    }

    fun isBallHeldBy(id: UUID): Boolean = ::ballService.isInitialized && ballService.isHeldBy(id)

    fun hasTemporaryBallNear(location: Location): Boolean =
        ::ballService.isInitialized &&
            ballService.hasTemporaryBallNear(FootballLocation.from(location), ballSettings.shoot.range)

}
