package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class FootballModule(private val plugin: YuiFootballPlugin) {

    private lateinit var repository: FootballFieldRepository
    private lateinit var selectionService: FootballSelectionService
    private lateinit var gui: FootballFieldGui
    private lateinit var effects: FootballEffectsService
    private lateinit var ballRenderer: FootballBallRenderer
    private lateinit var ballService: FootballBallLifecycleService
    private lateinit var feedbackService: FootballFeedbackService
    private lateinit var dashService: FootballDashService
    private lateinit var fieldMutations: FootballFieldMutationCoordinator
    private lateinit var ballListener: FootballBallListener
    private lateinit var matchService: FootballMatchService
    private lateinit var matchGui: FootballMatchGui
    private lateinit var matchPresentation: FootballMatchPresentation
    private val fieldSkinRequests = FootballFieldSkinRequests()

    private var matchTask: ScheduledTask? = null
    private val candidateTokens = ConcurrentHashMap<FootballFieldId, AtomicLong>()

    private val kickFeedbackLimiter = FootballKickFeedbackLimiter()
    @Volatile
    private var protectionReady = false

    @Volatile
    private var ballSettings = FootballBallSettings()
    private var dashSettings = FootballDashSettings()

    @Volatile
    private var matchSettings = FootballMatchSettings()

    private fun doEnable() {
        // Stays false until every service and listener below is registered; the protection
        // listener reads the flag through a property reference, so it sees the later change.
        protectionReady = false
        kickFeedbackLimiter.clear()
        repository = FootballFieldRepository(plugin.dataFolder) { message: String ->
            plugin.logger.warning(message)
        }.also { it.reload() }
        fieldMutations = FootballFieldMutationCoordinator(
            repository,
            ::onFieldWritten,
            ::onFieldRemoved,
        )
        ballRenderer = FootballBallRenderer(this)
        feedbackService = FootballFeedbackService(this)
        ballService = FootballBallLifecycleService(this, ballRenderer)
        matchPresentation = FootballMatchPresentation(this)
        matchService = FootballMatchService(
            settings = matchSettings,
            listener = object : FootballMatchListener {
                override fun onMatchChanged(snapshot: FootballMatchSnapshot) {
                    matchPresentation.refresh(matchService.snapshots())
                }

                override fun onMatchLockChanged_ARkf3bw(
                    fieldId: FootballFieldId,
                    generation: Long,
                    locked: Boolean,
                ) {
                    if (::ballService.isInitialized) {
                        ballService.setMatchLock_ARkf3bw(fieldId, generation, locked)
                    }
                }

                override fun onMatchKickoff_xegBDRs(fieldId: FootballFieldId, generation: Long) {
                    // A kickoff from an older match generation on this field is ignored.
                    if (!matchService.accepts_xegBDRs(fieldId, generation)) return
                    // A match whose ball cannot be reset is cleared rather than left running
                    // without a ball.
                    resetBall_GTcPDXE(fieldId).onFailure {
                        matchService.clear_zx_MIx8(fieldId)
                    }
                    // Kickoff is announced only while the field still has a match snapshot.
                    matchService.snapshot_xegBDRs(fieldId)?.let(matchPresentation::announceKickoff)
                }

                override fun onMatchCountdown_ARkf3bw(
                    fieldId: FootballFieldId,
                    generation: Long,
                    seconds: Int,
                ) {
                    // Countdowns belonging to a replaced match generation are dropped.
                    if (matchService.generation_zx_MIx8(fieldId) == generation) {
                        matchPresentation.announceCountdown_ARkf3bw(fieldId, generation, seconds)
                    }
                }

                override fun onMatchStatus(snapshot: FootballMatchSnapshot) {
                    matchPresentation.announceStatus(snapshot)
                }

                override fun onMatchFinished(result: FootballMatchResult) {
                    matchPresentation.announceResult(result)
                }

                override fun onMatchCleared_zx_MIx8(fieldId: FootballFieldId) {
                    matchPresentation.clearField_zx_MIx8(fieldId)
                }
            },
        )
        dashService = FootballDashService(this)
        selectionService = FootballSelectionService(this).also { it.start() }
        gui = FootballFieldGui(this)
        matchGui = FootballMatchGui(this)
        effects = FootballEffectsService(this).also { it.start() }
        feedbackService.start(ballSettings.feedback)
        ballService.start(repository.snapshot().values, ballSettings)
        dashService.start(dashSettings)
        // First run after one tick, then once every bossBarPeriodTicks.
        matchTask = runGlobalTimer(1L, matchSettings.bossBarPeriodTicks) {
            matchService.tick()
            // Fields still preparing a match keep gathering candidates each period.
            matchService.snapshots()
                .filter { it.phase == FootballMatchPhase.PREPARING }
                .forEach { collectMatchCandidates_xegBDRs(it.fieldId) }
            // Refreshes after candidate collection so the displayed state includes this tick's
            // changes.
            matchPresentation.refresh(matchService.snapshots())
        }
        captureOnlinePlayers()
        registerListener(selectionService)
        registerListener(gui)
        registerListener(matchGui)
        ballListener = FootballBallListener(this)
        registerListener(ballListener)
        // Passes function references, so the listener reads the current flag and field snapshot on
        // each event instead of values from this moment.
        registerListener(FootballBlockBreakProtectionService(::protectionReady, ::fields))
        protectionReady = true
    }

    private fun doReload() {
        // A reload before enable has created the repository does nothing.
        if (!::repository.isInitialized) return
        fieldSkinRequests.clear()
        // Matches and candidate tokens are cleared before the settings and field data change, so
        // no match carries over onto reloaded fields.
        withFootballInputsPaused {
            matchService.clearAll()
            candidateTokens.clear()
            matchService.updateSettings(matchSettings)
            val loaded = repository.reload()
            feedbackService.start(ballSettings.feedback)
            ballService.reload(loaded.values, ballSettings)
            captureOnlinePlayers()
        }
    }

    private fun doDisable() {
        protectionReady = false
        fieldSkinRequests.clear()
        // Without a ball listener, the kick feedback limiter is cleared directly.
        if (::ballListener.isInitialized) ballListener.clearTransientInputs()
        else kickFeedbackLimiter.clear()
        // Each service is checked because enable may have stopped partway. The timer is cancelled
        // first so no tick runs against services being stopped.
        fun stopServices() {
            matchTask?.cancel()
            matchTask = null
            if (::matchService.isInitialized) matchService.clearAll()
            candidateTokens.clear()
            if (::matchPresentation.isInitialized) matchPresentation.clear()
            if (::selectionService.isInitialized) selectionService.stop()
            if (::effects.isInitialized) effects.stop()
            if (::feedbackService.isInitialized) feedbackService.stop()
            if (::dashService.isInitialized) dashService.stop()
            if (::ballService.isInitialized) ballService.stop()
        }
        // Shutdown is serialized with field mutations so it cannot interleave with a field write.
        // If the coordinator was never created, shutdown runs directly.
        if (::fieldMutations.isInitialized) fieldMutations.serialized { stopServices() }
        else stopServices()
    }

    fun plugin(): YuiFootballPlugin = plugin

    /**
     * Throws if called before enable has created the repository.
     */
    fun fields(): Map<FootballFieldId, FootballField> = repository.snapshot()

    fun field_zx_MIx8(id: FootballFieldId): FootballField? = repository.get_zx_MIx8(id)

    fun fieldExists_zx_MIx8(id: FootballFieldId): Boolean = repository.exists_zx_MIx8(id)

    fun fieldIds(): List<String> = repository.ids()

    fun createField_IoAF18A(field: FootballField): Result<Unit> = fieldMutations.create_IoAF18A(field)

    fun updateField_ReZC1h4(
        id: FootballFieldId,
        transform: (FootballField) -> FootballField,
    ): Result<Unit> =
        fieldMutations.update_ReZC1h4(id, transform)

    fun archiveField_GTcPDXE(id: FootballFieldId): Result<Unit> {
        // The pending skin request is invalidated even if archiving then fails.
        fieldSkinRequests.invalidate_zx_MIx8(id)
        return fieldMutations.archive_GTcPDXE(id)
    }

}
