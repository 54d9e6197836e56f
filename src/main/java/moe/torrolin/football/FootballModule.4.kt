package moe.torrolin.football

import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.bukkit.Color
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

class FootballModule {
    private lateinit var fieldMutations: FootballFieldMutationCoordinator
    private lateinit var selectionService: FootballSelectionService
    private lateinit var dashService: FootballDashService
    private lateinit var ballListener: FootballBallListener
    private val fieldSkinRequests = FootballFieldSkinRequests()
    private var dashSettings: FootballDashSettings = FootballDashSettings()

    @Volatile
    private var matchSettings: FootballMatchSettings = FootballMatchSettings()

    fun disableAndArchiveField(id: FootballFieldId): Result<File> = runCatching {
        // Invalidation happens before archiving, so it takes effect even if archiving fails.
        fieldSkinRequests.invalidate(id)
        fieldMutations.disableAndArchive(id).getOrThrow()
    }

    /**
     * Runs serialized with field mutations; dash stops before selection, and selection restarts
     * before dash.
     */
    private fun <T> withFootballInputsPaused(action: () -> T): T = fieldMutations.serialized {
        var selectionStopped = false
        var dashStopped = false
        var primaryFailure: Throwable? = null
        try {
            if (::ballListener.isInitialized) ballListener.clearTransientInputs()
            dashService.stop()
            dashStopped = true
            selectionService.stop()
            selectionStopped = true
            return@serialized action()
        } catch (error: Throwable) {
            primaryFailure = error
            throw error
        } finally {
            // Clears transient inputs again so nothing gathered while paused survives the restart.
            if (::ballListener.isInitialized) ballListener.clearTransientInputs()
            var restartFailure: Throwable? = null
            // Only services that actually stopped are restarted, so a failed stop never triggers a
            // start.
            if (selectionStopped) {
                restartFailure = runCatching { selectionService.start() }.exceptionOrNull()
            }
            if (dashStopped) {
                runCatching { dashService.start(dashSettings) }.exceptionOrNull()
                    ?.let { error ->
                        restartFailure?.addSuppressed(error) ?: run { restartFailure = error }
                    }
            }
            // A restart failure is attached to the action's failure when there is one; otherwise
            // it is thrown in place of the action's result.
            restartFailure?.let { error ->
                primaryFailure?.addSuppressed(error) ?: throw error
            }
        }
    }

    fun selection(): FootballSelectionService = selectionService

    fun matches(): FootballMatchService = matchService

    private lateinit var matchService: FootballMatchService
    private lateinit var matchGui: FootballMatchGui
    private val candidateTokens = ConcurrentHashMap<FootballFieldId, AtomicLong>()

    fun collectMatchCandidates(fieldId: FootballFieldId, complete: ((FootballMatchRoster) -> Unit)? = null) {
        val snapshot = matchService.snapshot(fieldId) ?: return
        if (snapshot.phase != FootballMatchPhase.PREPARING) return
        val field = field(fieldId) ?: return
        // Each call bumps the field's token, so only the newest collection round may update
        // candidates.
        val token = candidateTokens
            .computeIfAbsent(fieldId) { AtomicLong() }
            .incrementAndGet()
        val playerIds = onlinePlayerIds()
        // With nobody online an empty roster is applied at once, and complete is invoked even if a
        // newer round superseded this one.
        if (playerIds.isEmpty()) {
            val roster = FootballMatchRoster()
            if (candidateTokens[fieldId]?.get() == token) {
                matchService.updateCandidates(
                    fieldId = fieldId,
                    matchGeneration = snapshot.generation,
                    roster = roster,
                )
            }
            complete?.invoke(roster)
            return
        }
        val pending = AtomicInteger(playerIds.size)
        val finished = AtomicBoolean()
        val samples = Collections.synchronizedList(mutableListOf<FootballReadyPlayerSample>())
        // The field's hash serves as its revision; any change before finalizing discards the
        // round.
        val expectedFieldRevision = field.hashCode()
        // Runs at most once: either when every player has reported or when the delayed call fires first.
        val finalize: () -> Unit = {
            if (finished.compareAndSet(false, true) && pending.get() == 0) {
                val result = FootballReadyCollectionRound(
                    fieldId = fieldId,
                    fieldRevision = expectedFieldRevision,
                    matchGeneration = snapshot.generation,
                    collectionToken = token,
                    expectedPlayers = playerIds.toSet(),
                    samples = samples.toList(),
                )
                val currentField = field(fieldId)
                // The roster is applied only if the field, token and match generation are all
                // unchanged since the round started.
                if (result.complete &&
                    currentField != null &&
                    currentField.hashCode() == result.fieldRevision &&
                    candidateTokens[fieldId]?.get() == result.collectionToken &&
                    matchService.generation(fieldId) == result.matchGeneration
                ) {
                    val roster = FootballReadyRosterRules.roster(
                        field = currentField,
                        samples = result.samples,
                        deadZone = matchSettings.readyDeadZone,
                        belowGroundTolerance = matchSettings.readyBelowGroundTolerance,
                        aboveGroundTolerance = matchSettings.readyAboveGroundTolerance,
                    )
                    matchService.updateCandidates(
                        fieldId = fieldId,
                        matchGeneration = result.matchGeneration,
                        roster = roster,
                    )
                    complete?.invoke(roster)
                }
            }
        }
        runFootballGlobalLater(2, finalize)
        playerIds.forEach { playerId ->
            runPlayerIfOnline(playerId) { player ->
                samples += FootballReadyPlayerSample(
                    playerId = player.uniqueId,
                    name = player.name,
                    worldName = player.world.name,
                    location = FootballLocation.from(player.location),
                    gameMode = player.gameMode,
                    isFlying = player.isFlying,
                    isGliding = player.isGliding,
                    isSwimming = player.isSwimming,
                    isInsideVehicle = player.isInsideVehicle,
                )
                // The last player to report finalizes right away instead of waiting for the
                // delayed call.
                if (pending.decrementAndGet() == 0) finalize()
            }
        }
    }

    /**
     * Returns null until the match service is set up.
     */
    fun matchGeneration(id: FootballFieldId): Long? =
        if (::matchService.isInitialized) matchService.generation(id) else null

    fun preparingAt(location: FootballLocation): Boolean =
        if (::matchService.isInitialized) {
            matchService.snapshots()
                .asSequence()
                .filter { it.phase == FootballMatchPhase.PREPARING }
                .mapNotNull { field(it.fieldId) }
                .any { FootballMatchAudiencePolicy.contains(it, location) }
        } else {
            // Before the match service is set up, no location counts as preparing.
            false
        }

    fun dashParticleColor(playerId: UUID, location: FootballLocation): Color {
        if (!::matchService.isInitialized) return Color.WHITE
        // Null when the location lies in no field; the colour rules receive that null.
        val fieldId = FootballFieldLocator.locate(fields().values, location)?.id
        return FootballMatchRosterColorRules.color(
            snapshots = matchService.snapshots(),
            fieldId = fieldId,
            playerId = playerId,
        )
    }

    fun matchSettings(): FootballMatchSettings = matchSettings

    fun giveRefereeTool(player: Player) = matchGui.giveTool(player)
    fun openMatchGui(player: Player) = matchGui.openCurrent(player)
    /**
     * False until the match GUI is set up, so it is safe to call early.
     */
    fun isRefereeTool(item: ItemStack?): Boolean =
        ::matchGui.isInitialized && matchGui.isTool(item)

    companion object
}
