/*
 * Turns plugin.config into immutable settings snapshots and builds the football services in a
 * fixed order on enable. It registers their listeners and tears everything down again on disable
 * or after a failed enable. Many public methods forward to a service only after an isInitialized
 * check, so they return neutral values when that service was never assigned. Reload, disable and
 * input pauses run inside the field-mutation coordinator's serialized block. A global timer ticks
 * matches and gathers ready-player samples. Asynchronous work such as skin lookups, temporary
 * balls and candidate rounds carries claims or tokens, so a completion that arrives after it was
 * superseded is dropped.
 */
package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory
import org.bukkit.World
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityRemoveEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.profile.PlayerProfile

/**
 * Matches 1 to 16 letters, digits or underscores. It decides whether a raw argument may be used to
 * create a profile by name, and whether a fallback skin name is kept.
 */
private val FOOTBALL_PLAYER_NAME_PATTERN = Regex("[A-Za-z0-9_]{1,16}")

/**
 * Facade over the football field GUI, match presentation, scheduling and ball services.
 */
class FootballModule(private val plugin: YuiFootballPlugin) {

    // Holds exactly the listeners that registerListener added, so that unregisterListeners removes
    // only these and leaves the list empty for the next enable.
    private val registeredListeners = mutableListOf<Listener>()

    // Becomes true only after doEnable returns without throwing, and becomes false first thing in
    // disable. currentProtectionFields reads it from event threads.
    @Volatile
    private var enabled = false

    // These are assigned inside doEnable. Because a failed enable can stop partway, most readers
    // check isInitialized before touching them.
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
    // Tracks pending skin changes per field. It is cleared on reload and disable and invalidated
    // per field on archive, so a late lookup cannot write to a field that changed underneath it.
    private val fieldSkinRequests = FootballFieldSkinRequests()

    // The repeating global match timer started by doEnable. stopServices cancels it and resets it
    // to null.
    private var matchTask: ScheduledTask? = null
    // Holds one counter per field. Every collectMatchCandidates call increments it, and a round
    // applies its roster only if its token is still the latest value when it finishes.
    private val candidateTokens = ConcurrentHashMap<FootballFieldId, AtomicLong>()
    // Rate-limits kick rejection and cooldown messages per player. It is cleared on enable and
    // disable, and entries are dropped when a player is removed.
    private val kickFeedbackLimiter = FootballKickFeedbackLimiter()

    // Gates currentProtectionFields. It stays false during construction and teardown so the
    // block-break protection listener sees no fields then.
    @Volatile
    private var protectionReady = false

    // Replaced as a whole object by loadConfig. Readers such as rightClickDecision copy it into a
    // local first, so one decision uses a single consistent snapshot.
    @Volatile
    private var ballSettings = FootballBallSettings()

    @Volatile
    private var activeAreaSettings = FootballActiveAreaSettings()

    // Normalised dash settings. They are passed to dashService.start on enable and again whenever
    // withFootballInputsPaused restarts the dash service.
    private var dashSettings = FootballDashSettings()

    // Pushed into the match service at construction and through updateSettings on reload.
    @Volatile
    private var matchSettings = FootballMatchSettings()

    internal fun sharedTextRenderer(): TextRenderer
        = plugin.getTextRenderer()


    // loadConfig runs outside the try, so a failure there propagates without calling doDisable. If
    // doEnable throws, doDisable runs as cleanup, its own failure is attached to the original as
    // suppressed, and the original is rethrown. enabled stays false in that case.
    fun enable() {
        loadConfig()
        try {
            doEnable()
            // 只有启用成功后才公开启用状态；失败时明确走关闭清理。
            enabled = true
        } catch (error: Exception) {
            // 关闭清理若自身失败，也必须保留。
            runCatching { doDisable() }
                .exceptionOrNull()
                ?.let(error::addSuppressed)

            // doDisable does not unregister listeners, so any registered before the failure are
            // removed here.
            unregisterListeners()
            throw error
        }
    }

    // Clearing enabled first makes protection lookups return empty for the whole teardown. The
    // finally block unregisters listeners even when doDisable throws.
    fun disable() {
        enabled = false

        try {
            doDisable()
        } finally {
            unregisterListeners()
        }
    }

    // The order matters: the files are re-read, the config is parsed into new settings objects,
    // and only then does doReload push those settings into the running services. doReload does
    // nothing if enable never assigned the repository.
    fun reload() {
        plugin.reloadFiles()
        loadConfig()
        doReload()
    }

    fun isEnabled(): Boolean {
        return enabled
    }
        // Most doubles go through finiteConfigDouble, where a non-finite value falls back to the
        // default and a finite one is clamped. For example, physics.gravity 5.0 becomes 1.0 and
        // NaN becomes 0.07. Integers are clamped with coerceIn, and some values go through
        // dedicated rule helpers. Each settings field is replaced as one object, so readers never
        // see a half-loaded config.
        private fun loadConfig() {
        // The horizontal margin is read raw and validated by FootballActiveAreaConfigRules.
        activeAreaSettings = FootballActiveAreaSettings(
            horizontalMargin = FootballActiveAreaConfigRules
                .horizontalMargin(
                    getConfigDouble(
                        "field-active-area.horizontal-margin",
                        3.0
                    )
                )
        )

    // Some integer ranges sit right at their default. recovery.play-area-outside-ticks is clamped
    // to 100..1200, so any value below the default of 100 becomes 100. shoot.global-cooldown-ticks
    // allows 0..20, so 0 turns the shared cooldown off.
    ballSettings = FootballBallSettings(
            displayMaterial = getConfigString(
                "ball.render.material",
                "PLAYER_HEAD"
            ),
            skinBase64 = getConfigString(
                "ball.render.skin-base64",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzhlNGE3MGI3YmJjZDdhOGMzMjJkNTIyNTIwNDkxYTI3ZWE2YjgzZDYwZWNmOTYxZDJiNGVmYmJmOWY2MDVkIn19fQ=="
            ),

    diameter = finiteConfigDouble(
                "ball.render.diameter",
                0.8,
                0.1,
                4.0
            ),
    visualScale = finiteConfigDouble(
                "ball.render.visual-scale",
                0.94,
                0.5,
                1.5
            ),

    viewRange = finiteConfigDouble(
                "ball.render.view-range",
                1.0,
                0.1,
                4.0
            ).toFloat(),
    rollingEnabled = getConfigBoolean(
                "ball.render.rolling-enabled",
                true
            ),

    rollingSpeedMultiplier = finiteConfigDouble(
                "ball.render.rolling-speed-multiplier",
                1.0,
                0.0,
                4.0
            ),
    recoveryDelayTicks = getConfigLong(
                "ball.recovery-delay-ticks",
                20L
            ).coerceIn(1L, 200L),

    physics = FootballPhysicsSettings(
        gravity = finiteConfigDouble(
            "physics.gravity",
            0.07,
            0.0,
            1.0
        ),
        groundFriction = finiteConfigDouble(
            "physics.ground-friction",
            0.04,
            0.0,
            1.0
        ),
        airDrag = finiteConfigDouble(
            "physics.air-drag",
            0.002,
            0.0,
            1.0
        ),
        wallBounce = finiteConfigDouble(
            "physics.wall-bounce",
            0.7,
            0.0,
            1.0
        ),
        groundBounce = finiteConfigDouble(
            "physics.ground-bounce",
            0.5,
            0.0,
            1.0
        ),
        restSpeed = finiteConfigDouble(
            "physics.rest-speed",
            0.02,
            0.001,
            0.5
        ),
        maxSpeed = finiteConfigDouble(
            "physics.max-speed",
            2.5,
            0.1,
            10.0
        ),
        maxUpwardSpeed = finiteConfigDouble(
            "physics.max-upward-speed",
            1.2,
            0.1,
            5.0
        ),
        maxStepDistance = finiteConfigDouble(
            "physics.max-step-distance",
            0.2,
            0.05,
            0.5
        )
    ),

    movement = FootballMovementSettings(
        walkImpulse = finiteConfigDouble(
            "movement.walk-impulse",
            0.08,
            0.0,
            2.0
        ),
        sprintImpulse = finiteConfigDouble(
            "movement.sprint-impulse",
            0.14,
            0.0,
            2.0
        ),
        playerRadius = finiteConfigDouble(
            "movement.player-radius",
            0.30,
            0.1,
            1.0
        ),
        playerHeight = finiteConfigDouble(
            "movement.player-height",
            1.80,
            0.5,
            3.0
        ),
        controlSpeedMultiplier = finiteConfigDouble(
            "movement.control-speed-multiplier",
            1.0,
            0.0,
            2.0
        ),
        controlMaxSpeedChange = finiteConfigDouble(
            "movement.control-max-speed-change",
            0.12,
            0.0,
            1.0
        )
    ),

    stopping = FootballStoppingSettings(
                enabled = getConfigBoolean(
                    "stopping.enabled",
                    true
                ),
                maxBallCenterHeight = FootballStoppingConfigRules
                    .nonNegativeFinite(
                        getConfigDouble(
                            "stopping.max-ball-center-height",
                            0.9
                        ),
                        0.9,
                        3.0
                    ),
                maxGroundDrop = FootballStoppingConfigRules
                    .nonNegativeFinite(
                        getConfigDouble(
                            "stopping.max-ground-drop",
                            1.0
                        ),
                        1.0,
                        8.0
                    )
            ),

    shoot = FootballShootSettings(
        splitControlsEnabled = getConfigBoolean(
            "shoot.split-controls-enabled",
            true
        ),
        horizontalImpulse = FootballKickConfigRules
            .impulse(
                getConfigDouble(
                    "shoot.horizontal-impulse",
                    0.9
                ),
                0.9,
                5.0
            ),
        verticalImpulse = FootballKickConfigRules
            .impulse(
                getConfigDouble(
                    "shoot.vertical-impulse",
                    0.42
                ),
                0.42,
                3.0
            ),
        passHorizontalMultiplier = FootballShootConfigRules
            .unitMultiplier(
                getConfigDouble(
                    "shoot.pass-horizontal-multiplier",
                    0.6
                ),
                0.6
            ),
        passVerticalMultiplier = FootballShootConfigRules
            .unitMultiplier(
                getConfigDouble(
                    "shoot.pass-vertical-multiplier",
                    0.45
                ),
                0.45
            ),
        pass = loadKickProfile(
            path = "shoot.pass",
            defaultOneHorizontal = 0.54,
            defaultOneVertical = 0.03,
            defaultTwoHorizontal = 0.72,
            defaultTwoVertical = 0.05
        ),
        powerShot = loadKickProfile(
            path = "shoot.power-shot",
            defaultOneHorizontal = 0.98,
            defaultOneVertical = 0.55,
            defaultTwoHorizontal = 1.10,
            defaultTwoVertical = 0.68
        ),
        directionDispersion = FootballShotDirectionDispersionConfigRules
            .resolve(
                enabled = getConfigBoolean(
                    "shoot.direction-dispersion.enabled",
                    true
                ),
                startHorizontalSpeed = getConfigDouble(
                    "shoot.direction-dispersion.start-horizontal-speed",
                    1.0
                ),
                fullHorizontalSpeed = getConfigDouble(
                    "shoot.direction-dispersion.full-horizontal-speed",
                    1.8
                ),
                minimumAngleDegrees = getConfigDouble(
                    "shoot.direction-dispersion.minimum-angle-degrees",
                    10.0
                ),
                maximumAngleDegrees = getConfigDouble(
                    "shoot.direction-dispersion.maximum-angle-degrees",
                    28.0
                ),
                curveExponent = getConfigDouble(
                    "shoot.direction-dispersion.curve-exponent",
                    2.0
                ),
                powerShotBaseMinimumAngleDegrees =
                    getConfigDouble(
                        "shoot.direction-dispersion.power-shot-base-minimum-angle-degrees",
                        0.3
                    ),
                powerShotBaseMaximumAngleDegrees =
                    getConfigDouble(
                        "shoot.direction-dispersion.power-shot-base-maximum-angle-degrees",
                        1.0
                    )
            ),
        range = finiteConfigDouble(
            "shoot.range",
            4.5,
            1.0,
            8.0
        ),
        playerCooldownTicks = getConfigLong(
            "shoot.player-cooldown-ticks",
            20L
        ).coerceIn(0L, 40L),
        globalCooldownTicks = getConfigLong(
            "shoot.global-cooldown-ticks",
            0L
        ).coerceIn(0L, 20L),

        hitboxWidth = finiteConfigDouble(
            "shoot.hitbox-width",
            1.1,
            0.2,
            3.0
        ).toFloat(),
        hitboxHeight = finiteConfigDouble(
            "shoot.hitbox-height",
            1.1,
            0.2,
            3.0
        ).toFloat()
    ),

    holding = FootballHoldingSettings(
        enabled = getConfigBoolean(
            "holding.enabled",
            true
        ),
        requiredItem = FootballKickConfigRules
            .requiredItem(
                getConfigString(
                    "holding.required-item",
                    "BRUSH"
                )
            ) { material ->
                material.isItem && !material.isAir
            },
        range = finiteConfigDouble(
            "holding.range",
            2.0,
            0.1,
            4.5
        ),
        forwardOffset = finiteConfigDouble(
            "holding.forward-offset",
            0.70,
            0.1,
            2.0
        ),
        heightOffset = finiteConfigDouble(
            "holding.height-offset",
            2.20,
            0.1,
            3.0
        )
    ),

    kickSound = FootballKickSoundSettings(
        sound = getConfigString(
            "sound.kick",
            "ENTITY_PLAYER_ATTACK_STRONG"
        ),
        volume = finiteConfigDouble(
            "sound.volume",
            0.8,
            0.0,
            4.0
        ).toFloat(),
        pitch = finiteConfigDouble(
            "sound.pitch",
            0.9,
            0.5,
            2.0
        ).toFloat()
    ),

    testBall = FootballTemporaryBallSettings(
        idleTimeoutTicks =
            FootballTemporaryBallConfigRules.idleTimeoutTicks(
                getConfigLong(
                    "test-ball.idle-timeout-ticks",
                    600L
                )
            )
    ),

    recovery = FootballRecoverySettings(
        totalAreaTicks = getConfigInt(
            "recovery.total-area-outside-ticks",
            60
        ).coerceIn(1, 1_200),
        playAreaTicks = getConfigInt(
            "recovery.play-area-outside-ticks",
            100
        ).coerceIn(100, 1_200),
        stillTicks = getConfigLong(
            "recovery.still-ticks",
            600L
        ).coerceIn(20L, 72_000L),
        stuckTicks = getConfigInt(
            "recovery.stuck-ticks",
            100
        ).coerceIn(20, 1_200),

        stuckProgressDistance = finiteConfigDouble(
            "recovery.stuck-progress-distance",
            0.05,
            0.001,
            1.0
        ),

        spawnSafeRadius = finiteConfigDouble(
            "recovery.spawn-safe-radius",
            1.0,
            0.0,
            16.0
        )
    ),

    goal = FootballGoalSettings(
        resetDelayTicks = getConfigLong(
            "goal.reset-delay-ticks",
            60L
        ).coerceIn(1L, 1_200L)
    ),

    feedback = FootballFeedbackSettings(
                        actionBarEnabled = getConfigBoolean(
                            "feedback.actionbar-enabled",
                            true
                        ),
                        actionBarPeriodTicks = getConfigLong(
                            "feedback.actionbar-period-ticks",
                            5L
                        ).coerceIn(1L, 200L),
                        goalSound = getConfigString(
                            "feedback.goal-sound",
                            "ENTITY_PLAYER_LEVELUP"
                        ),

                        goalSoundVolume = finiteConfigDouble(
                            "feedback.goal-sound-volume",
                            1.0,
                            0.0,
                            4.0
                        ).toFloat(),

                        goalSoundPitch = finiteConfigDouble(
                            "feedback.goal-sound-pitch",
                            1.0,
                            0.5,
                            2.0
                        ).toFloat(),
                        goalParticle = getConfigString(
                            "feedback.goal-particle",
                            "FIREWORK"
                        ),
                        goalParticleCount = getConfigInt(
                            "feedback.goal-particle-count",
                            24
                        ).coerceIn(0, 200),
                        titleFadeInTicks = getConfigLong(
                            "feedback.title-fade-in-ticks",
                            5L
                        ).coerceIn(0L, 200L),
                        titleStayTicks = getConfigLong(
                            "feedback.title-stay-ticks",
                            40L
                        ).coerceIn(1L, 1_200L),
                        titleFadeOutTicks = getConfigLong(
                            "feedback.title-fade-out-ticks",
                            10L
                        ).coerceIn(0L, 200L)
                    )
                )

        // Apart from sound volume, sound pitch and particle count, which are bounded here, the raw
        // dash values are passed unclamped and FootballDashConfigRules.normalize decides their
        // final ranges.
        dashSettings = FootballDashConfigRules.normalize(
            FootballDashSettings(
                enabled = getConfigBoolean(
                    "player-abilities.dash.enabled",
                    true
                ),
                minimumReleaseTicks = getConfigLong(
                    "player-abilities.dash.minimum-release-ticks",
                    10L
                ),
                fullChargeTicks = getConfigLong(
                    "player-abilities.dash.full-charge-ticks",
                    50L
                ),
                curveExponent = getConfigDouble(
                    "player-abilities.dash.curve-exponent",
                    2.0
                ),
                minimumHorizontalImpulse = getConfigDouble(
                    "player-abilities.dash.minimum-horizontal-impulse",
                    0.24
                ),
                maximumHorizontalImpulse = getConfigDouble(
                    "player-abilities.dash.maximum-horizontal-impulse",
                    0.8
                ),
                maxHorizontalSpeed = getConfigDouble(
                    "player-abilities.dash.max-horizontal-speed",
                    1.1
                ),
                requireGround = getConfigBoolean(
                    "player-abilities.dash.require-ground",
                    false
                ),
                allowWhileHolding = getConfigBoolean(
                    "player-abilities.dash.allow-while-holding",
                    false
                ),
                sound = getConfigString(
                    "player-abilities.dash.sound",
                    "ENTITY_PLAYER_ATTACK_SWEEP"
                ),
                soundVolume = FootballDashConfigRules.finite(
                    getConfigDouble(
                        "player-abilities.dash.sound-volume",
                        0.7
                    ),
                    0.7,
                    0.0,
                    4.0
                )
                    .toFloat(),
                soundPitch = FootballDashConfigRules.finite(
                    getConfigDouble(
                        "player-abilities.dash.sound-pitch",
                        1.3
                    ),
                    1.3,
                    0.5,
                    2.0
                )
                    .toFloat(),
                particleCount = getConfigInt(
                    "player-abilities.dash.particle-count",
                    6
                )
                    .coerceIn(0, 100)
            )
        )

        // 有效颜色少于两种时回退到全部颜色。
        val configuredColors = getConfigStringList("match.colors")
            .mapNotNull(FootballMatchColor::parse)
            .distinct()
        // Duplicates are removed before counting, so a list naming the same color twice counts as
        // one color and falls back to all entries.
        val colors = if (configuredColors.size >= 2) configuredColors else FootballMatchColor.entries

        // Each value is clamped on its own here. The relations between values are enforced in the
        // copy below.
        val settings = FootballMatchSettings(
                defaultDurationSeconds = getConfigLong("match.default-duration-seconds", 600L).coerceIn(60L, 10_800L),
                minDurationSeconds = getConfigLong("match.min-duration-seconds", 60L).coerceIn(10L, 3_600L),
                maxDurationSeconds = getConfigLong("match.max-duration-seconds", 10_800L).coerceIn(60L, 86_400L),
                countdownSeconds = getConfigLong("match.countdown-seconds", 3L).coerceIn(1L, 30L),
                decisionSeconds = getConfigLong("match.decision-seconds", 60L).coerceIn(10L, 300L),
                minAddedSeconds = getConfigLong("match.min-added-seconds", 60L).coerceIn(1L, 600L),
                maxAddedSeconds = getConfigLong("match.max-added-seconds", 1_800L).coerceIn(60L, 7_200L),
                maxTotalAddedSeconds = getConfigLong("match.max-total-added-seconds", 3_600L).coerceIn(60L, 21_600L),
                maxTeamNameLength = getConfigInt("match.max-team-name-length", 16).coerceIn(1, 32),
                refereeBroadcastMaxLength = getConfigInt("match.referee-broadcast-max-length", 80).coerceIn(20, 200),
                bossBarPeriodTicks = getConfigLong("match.bossbar-period-ticks", 5L).coerceIn(1L, 40L),
                readyNameLimit = getConfigInt("match.ready-name-limit", 3).coerceIn(1, 8),
                readyDeadZone = finiteConfigDouble("match.ready-dead-zone", 0.25, 0.0, 2.0),
                readyBelowGroundTolerance = finiteConfigDouble("match.ready-below-ground-tolerance", 2.0, 0.0, 3.0),
                readyAboveGroundTolerance = finiteConfigDouble("match.ready-above-ground-tolerance", 3.0, 0.5, 8.0),
                statusBroadcastSeconds = getConfigLong("match.status-broadcast-seconds", 60L).coerceIn(30L, 600L),
                countdownTickSound = getConfigString("match.countdown.tick-sound", "BLOCK_NOTE_BLOCK_HAT"),
                countdownKickoffSound = getConfigString("match.countdown.kickoff-sound", "BLOCK_NOTE_BLOCK_PLING"),
                countdownSoundVolume = finiteConfigDouble("match.countdown.sound-volume", 0.8, 0.0, 1.0).toFloat(),
                countdownBasePitch = finiteConfigDouble("match.countdown.base-pitch", 0.9, 0.5, 2.0).toFloat(),
                countdownPitchStep = finiteConfigDouble("match.countdown.pitch-step", 0.2, 0.0, 0.5).toFloat(),
                countdownKickoffPitch = finiteConfigDouble("match.countdown.kickoff-pitch", 1.2, 0.5, 2.0).toFloat(),
                resultDisplaySeconds = getConfigLong("match.result-display-seconds", 10L).coerceIn(1L, 60L),
                colors = colors
            )
        // 保证上限不小于下限，默认时长落在上下限之间。
        val maxDuration = settings.maxDurationSeconds.coerceAtLeast(settings.minDurationSeconds)
        // Example: min 600, max 300 and default 1000 give maxDuration 600 and default 600. With
        // minAdded 600 and maxAdded 60, maxAdded becomes 600. maxTotalAdded is only raised to
        // minAdded, not to maxAdded.
        matchSettings = settings.copy(
            defaultDurationSeconds = settings.defaultDurationSeconds.coerceIn(settings.minDurationSeconds, maxDuration),
            maxDurationSeconds = maxDuration,
            maxAddedSeconds = settings.maxAddedSeconds.coerceAtLeast(settings.minAddedSeconds),
            maxTotalAddedSeconds = settings.maxTotalAddedSeconds.coerceAtLeast(settings.minAddedSeconds)
        )
    }

    // Services are built before any timer or listener can call into them. Each listener closure
    // reads matchService and matchPresentation only when it is invoked, which is after both are
    // assigned. If any step throws, enable calls doDisable, which stops only the services that
    // were assigned.
    private fun doEnable() {
        // Stays false until every service and listener below is registered; the protection
        // listener reads the flag through currentProtectionFields, so it sees the later change.
        protectionReady = false
        // Drops limiter state left over from a previous enable.
        kickFeedbackLimiter.clear()
        // The repository is loaded before the coordinator is built, because the ball service
        // starts from its snapshot. The coordinator receives the reconcile and recovery callbacks
        // it calls after mutations.
        repository = FootballFieldRepository(plugin.dataFolder, ::logWarning).also { it.reload() }
        fieldMutations = FootballFieldMutationCoordinator(
            repository,
            ::recoverBallFieldReconciliation,
            ::reconcileBallField,
        )
        ballRenderer = FootballBallRenderer(this)
        feedbackService = FootballFeedbackService(this)
        ballService = FootballBallLifecycleService(this, ballRenderer)
        matchPresentation = FootballMatchPresentation(this)
        // The match service reports every state change back through this listener, which routes
        // each one to presentation or to the ball service.
        matchService = FootballMatchService(
            settings = matchSettings,
            listener = object : FootballMatchListener {
                override fun onMatchChanged(snapshot: FootballMatchSnapshot) {
                    // Refreshes with the snapshots of every field, not only the one that changed.
                    matchPresentation.refresh(matchService.snapshots())
                }

                override fun onMatchLockChanged(
                    fieldId: FootballFieldId,
                    generation: Long,
                    locked: Boolean,
                ) {
                    // Forwards lock changes only once the ball service has been assigned.
                    if (::ballService.isInitialized) {
                        ballService.setMatchLock(fieldId, generation, locked)
                    }
                }

                override fun onMatchKickoff(fieldId: FootballFieldId, generation: Long) {
                    // A kickoff from an older generation of this field's match is ignored.
                    if (!matchService.accepts(fieldId, generation)) return
                    // If the ball cannot be reset for kickoff, the match on that field is cleared.
                    resetBall(fieldId).onFailure {
                        matchService.clear(fieldId)
                    }
                    matchService.snapshot(fieldId)?.let(matchPresentation::announceKickoff)
                }

                override fun onMatchCountdown(
                    fieldId: FootballFieldId,
                    generation: Long,
                    seconds: Int,
                ) {
                    // Countdown ticks from a superseded generation are dropped.
                    if (matchService.generation(fieldId) == generation) {
                        matchPresentation.announceCountdown(fieldId, generation, seconds)
                    }
                }

                override fun onMatchStatus(snapshot: FootballMatchSnapshot) {
                    matchPresentation.announceStatus(snapshot)
                }

                override fun onMatchFinished(result: FootballMatchResult) {
                    matchPresentation.announceResult(result)
                }

                override fun onMatchCleared(fieldId: FootballFieldId) {
                    matchPresentation.clearField(fieldId)
                }
            },
        )
        dashService = FootballDashService(this)
        selectionService = FootballSelectionService(this).also { it.start() }
        gui = FootballFieldGui(this)
        matchGui = FootballMatchGui(this)
        effects = FootballEffectsService(this).also { it.start() }
        feedbackService.start(ballSettings.feedback)
        // The ball service starts with every field from the repository snapshot and the current
        // ball settings.
        ballService.start(repository.snapshot().values, ballSettings)
        dashService.start(dashSettings)
        // First run after 1 tick, then every bossBarPeriodTicks ticks (default 5). Each run ticks
        // the matches, starts a candidate round for every preparing field, then refreshes
        // presentation from the post-tick snapshots.
        matchTask = runGlobalTimer(1L, matchSettings.bossBarPeriodTicks) {
            matchService.tick()
            // Fields still preparing a match keep gathering candidates each period.
            matchService.snapshots()
                .filter { it.phase == FootballMatchPhase.PREPARING }
                .forEach { collectMatchCandidates(it.fieldId) }
            matchPresentation.refresh(matchService.snapshots())
        }
        // Seeds ball and dash state for players who are already online when enable runs.
        captureOnlinePlayers()
        registerListener(selectionService)
        registerListener(gui)
        registerListener(matchGui)
        ballListener = FootballBallListener(this)
        registerListener(ballListener)
        // Receives function references rather than values, so every event reads the current
        // settings and fields. Until protectionReady is set on the next line, those fields are
        // empty.
        registerListener(FootballBlockBreakProtectionService(::currentActiveAreaSettings, ::currentProtectionFields))
        protectionReady = true
    }

    // Match state and candidate tokens are cleared before the repository reloads, so no round
    // started against the old fields can apply. All of this runs with inputs paused, serialized
    // with field mutations.
    private fun doReload() {
        if (!::repository.isInitialized) return
        fieldSkinRequests.clear()
        withFootballInputsPaused {
            matchService.clearAll()
            candidateTokens.clear()
            // New match settings take effect only after every match has been cleared.
            matchService.updateSettings(matchSettings)
            val loaded = repository.reload()
            feedbackService.start(ballSettings.feedback)
            ballService.reload(loaded.values, ballSettings)
            captureOnlinePlayers()
        }
    }

    // Protection is turned off first. Transient inputs are cleared through the ball listener when
    // it exists, otherwise the limiter is cleared directly. Stopping runs inside the coordinator's
    // serialized block when it exists, so teardown cannot interleave with a field mutation.
    private fun doDisable() {
        protectionReady = false
        fieldSkinRequests.clear()
        if (::ballListener.isInitialized) ballListener.clearTransientInputs()
        else kickFeedbackLimiter.clear()
        fun stopServices() {
            // The timer is cancelled first, so no tick runs while the matches are being cleared.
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
        if (::fieldMutations.isInitialized) fieldMutations.serialized { stopServices() }
        else stopServices()
    }

    fun plugin(): YuiFootballPlugin = plugin

    // These repository readers have no initialization check. Calling them before doEnable assigns
    // the repository throws UninitializedPropertyAccessException.
    fun fields(): Map<FootballFieldId, FootballField> = repository.snapshot()

    fun field(id: FootballFieldId): FootballField? = repository.get(id)

    fun fieldExists(id: FootballFieldId): Boolean = repository.exists(id)

    fun fieldIds(): List<String> = repository.ids()

    // Creation and updates go through the coordinator, which was built with reconcileBallField and
    // recoverBallFieldReconciliation as its callbacks.
    fun createField(field: FootballField): Result<FootballField> = fieldMutations.create(field)

    fun updateField(
        id: FootballFieldId,
        transform: (FootballField) -> FootballField,
    ): Result<FootballField> =
        fieldMutations.update(id, transform)

    // Pending skin requests for the field are invalidated before archiving, so a lookup that
    // finishes later cannot commit to it.
    fun archiveField(id: FootballFieldId): Result<File> {
        fieldSkinRequests.invalidate(id)
        return fieldMutations.archive(id)
    }

    // The failure from the coordinator is rethrown inside runCatching, so the caller always
    // receives a Result.
    fun disableAndArchiveField(id: FootballFieldId): Result<File> = runCatching {
        fieldSkinRequests.invalidate(id)
        fieldMutations.disableAndArchive(id).getOrThrow()
    }

    // Runs the action with dash and selection input stopped, serialized with field mutations. The
    // flags record which services were actually stopped, so only those are restarted. If the
    // action throws, any restart failure is attached to that error as suppressed. If the action
    // succeeds, the restart failure itself is thrown. When both restarts fail, the dash error is
    // suppressed into the selection error.
    private fun <T> withFootballInputsPaused(action: () -> T): T = fieldMutations.serialized {
        var selectionStopped = false
        var dashStopped = false
        var primaryFailure: Throwable? = null
        try {
            if (::ballListener.isInitialized) ballListener.clearTransientInputs()
            // Dash stops before selection. If dashService.stop throws, neither flag is set and
            // nothing is restarted.
            dashService.stop()
            dashStopped = true
            selectionService.stop()
            selectionStopped = true
            return@serialized action()
        } catch (error: Throwable) {
            primaryFailure = error
            throw error
        } finally {
            // Transient inputs are cleared again after the action, so input that arrived during
            // the pause is discarded.
            if (::ballListener.isInitialized) ballListener.clearTransientInputs()
            var restartFailure: Throwable? = null
            if (selectionStopped) {
                restartFailure = runCatching { selectionService.start() }.exceptionOrNull()
            }
            if (dashStopped) {
                runCatching { dashService.start(dashSettings) }.exceptionOrNull()
                    ?.let { error ->
                        restartFailure?.addSuppressed(error) ?: run { restartFailure = error }
                    }
            }
            restartFailure?.let { error ->
                primaryFailure?.addSuppressed(error) ?: throw error
            }
        }
    }

    fun selection(): FootballSelectionService = selectionService

    fun matches(): FootballMatchService = matchService


    // Samples every online player on that player's own task, then builds a ready roster for a
    // preparing field. The timer calls this each period. Commands may pass complete to receive the
    // roster, but complete runs only when this round's roster is actually applied.
    fun collectMatchCandidates(fieldId: FootballFieldId, complete: ((FootballMatchRoster) -> Unit)? = null) {
        val snapshot = matchService.snapshot(fieldId) ?: return
        if (snapshot.phase != FootballMatchPhase.PREPARING) return
        val field = field(fieldId) ?: return
        // Each round takes a fresh token. A round that finishes after a newer one has started
        // fails the token check and applies nothing.
        val token = candidateTokens
            .computeIfAbsent(fieldId) { AtomicLong() }
            .incrementAndGet()
        val playerIds = onlinePlayerIds()
        // With nobody online, an empty roster is applied at once, as long as no newer round has
        // started.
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
        // Counts the players still expected to report. The last one to report triggers finalize.
        val pending = AtomicInteger(playerIds.size)
        val finished = AtomicBoolean()
        val samples = Collections.synchronizedList(mutableListOf<FootballReadyPlayerSample>())
        // The field's hashCode serves as its revision. The roster applies only if the field read
        // at finalize has the same hashCode.
        val expectedFieldRevision = field.hashCode()
        // Runs at most once: either when every player has reported or when the delayed call fires first.
        val finalize: () -> Unit = {
            if (finished.compareAndSet(false, true) && pending.get() == 0) {
                val result = FootballReadyCollectionRound(
                    fieldId = fieldId,
                    fieldRevision = expectedFieldRevision,
                    matchGeneration = snapshot.generation,
                    collectionToken = token,
                    expectedPlayerIds = playerIds.toSet(),
                    samples = samples.toList(),
                )
                val currentField = field(fieldId)
                // Applies the roster only when the round is complete, the field still exists with
                // the same revision, this is still the newest token, and the match generation has
                // not changed.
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
        // Deadline of 2 ticks. If this call runs first while players are still pending, finished
        // is set with pending above zero, so the round ends with no update and complete is not
        // called. The next timer period starts a new round.
        runFootballGlobalLater(2, finalize)
        // Each sample is taken by a task scheduled for that player, reading the player's location
        // and movement state there.
        playerIds.forEach { playerId ->
            runPlayerIfOnline(playerId) { player ->
                samples += FootballReadyPlayerSample(
                    playerId = player.uniqueId,
                    playerName = player.name,
                    world = player.world.name,
                    location = FootballLocation.from(player.location),
                    gameMode = player.gameMode,
                    flying = player.isFlying,
                    gliding = player.isGliding,
                    swimming = player.isSwimming,
                    insideVehicle = player.isInsideVehicle,
                )
                if (pending.decrementAndGet() == 0) finalize()
            }
        }
    }

    // Returns null before the match service exists.
    fun matchGeneration(id: FootballFieldId): Long? =
        if (::matchService.isInitialized) matchService.generation(id) else null

    // True when the location lies in the audience area of any field whose match is preparing.
    // Returns false before the match service exists.
    fun preparingAt(location: FootballLocation): Boolean =
        if (::matchService.isInitialized) {
            matchService.snapshots()
                .asSequence()
                .filter { it.phase == FootballMatchPhase.PREPARING }
                .mapNotNull { field(it.fieldId) }
                .any { FootballMatchAudiencePolicy.contains(it, location) }
        } else {
            false
        }

    // Returns white before the match service exists. Otherwise it locates the field at the
    // location, which may be none, and lets the roster rules pick the player's team color.
    fun dashParticleColor(playerId: UUID, location: FootballLocation): Color {
        if (!::matchService.isInitialized) return Color.WHITE
        val fieldId = FootballFieldLocator.locate(fields().values, location)?.id
        return FootballMatchRosterColorRules.color(
            snapshots = matchService.snapshots(),
            fieldId = fieldId,
            playerId = playerId,
        )
    }

    fun matchSettings(): FootballMatchSettings = matchSettings

    // These two have no initialization check and throw UninitializedPropertyAccessException if
    // matchGui was never assigned. isRefereeTool checks first and returns false.
    fun giveRefereeTool(player: Player) = matchGui.giveTool(player)
    fun openMatchGui(player: Player) = matchGui.openCurrent(player)
    fun isRefereeTool(item: ItemStack?): Boolean =
        ::matchGui.isInitialized && matchGui.isTool(item)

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

    // Thin wrappers over plugin.scheduler, so services schedule global, player, location or entity
    // work through the module.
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

    // The guard is evaluated when the task runs on the entity's thread. If it returns false, the
    // action is skipped without any callback.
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
        // Failure is reported in three cases: the guard rejects at run time, teleportAsync throws,
        // or the entity task could not be queued (null).
        val queued = plugin.scheduler.runEntity(entity) { current ->
            if (!guard()) {
                reportBallEntityFailure(onFailure)
                return@runEntity
            }
            beforeMove(current)
            // Counted as moved when teleportAsync returns without throwing. The returned future is
            // not awaited.
            val moved = runCatching { current.teleportAsync(location) }.isSuccess
            if (!moved) reportBallEntityFailure(onFailure)
        }
        if (queued == null) reportBallEntityFailure(onFailure)
    }

    /** Runs the failure callback on the global scheduler, ignoring scheduling errors. */
    fun reportBallEntityFailure(action: () -> Unit) {
        runCatching { plugin.scheduler.runGlobal(action) }
    }

    // First looks the lowercased setting up in the sound registry as a namespaced key, then tries
    // the uppercased setting as a Sound constant name. If neither resolves, no sound plays and
    // nothing is logged.
    fun playBallKick(location: Location, settings: FootballKickSoundSettings) {
        val sound = (runCatching { NamespacedKey.fromString(settings.sound.lowercase(Locale.ROOT)) }.getOrNull()
            ?.let(Registry.SOUNDS::get)
            ?: runCatching { Sound.valueOf(settings.sound.uppercase(Locale.ROOT)) }.getOrNull())
            ?: return
        location.world.playSound(location, sound, SoundCategory.PLAYERS, settings.volume, settings.pitch)
    }

    fun onlinePlayerIds(): List<UUID> = Bukkit.getOnlinePlayers().map(Player::getUniqueId)

    // Returns null for unknown players and for player objects that are no longer online.
    fun onlinePlayer(id: UUID): Player? = Bukkit.getPlayer(id)?.takeIf(Player::isOnline)

    fun world(name: String): World? = Bukkit.getWorld(name)

    // Reports DISABLED until the ball service exists.
    fun ballStatus(id: FootballFieldId): FootballBallStatus =
        if (::ballService.isInitialized) ballService.status(id) else FootballBallStatus.DISABLED

    fun ballStatusText(id: FootballFieldId): String =
        getMessage(ballStatus(id).messageKey)

    // Shows the goal-locked text while the field's feedback view holds a goal, otherwise the plain
    // status text.
    fun ballRuntimeText(id: FootballFieldId): String {
        val view = if (::ballService.isInitialized) ballService.feedbackView(id) else null
        return if (view?.goal != null) getMessage("ball_runtime_goal_locked") else ballStatusText(id)
    }

    // Falls back to the no-controller message when there is no service, no view or no controller.
    fun ballControllerText(id: FootballFieldId): String =
        if (::ballService.isInitialized) {
            ballService.feedbackView(id)?.controller?.playerName ?: getMessage("ball_controller_none")
        } else {
            getMessage("ball_controller_none")
        }

    fun ballFeedbackViews(): List<FootballBallFeedbackView> =
        if (::ballService.isInitialized) ballService.feedbackViews() else emptyList()

    /**
     * Unlike the ball-service readers, this has no initialization guard; before the first config
     * load it reads the default settings.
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

    // Also drops the player's kick-feedback limiter state, even when the ball service was never
    // assigned.
    fun removeBallPlayer(id: UUID) {
        if (::ballService.isInitialized) ballService.removePlayer(id)
        kickFeedbackLimiter.removePlayer(id)
    }

    fun isBallHeldBy(id: UUID): Boolean = ::ballService.isInitialized && ballService.isHeldBy(id)

    // The search radius is the configured shoot range (default 4.5).
    fun hasTemporaryBallNear(location: Location): Boolean =
        ::ballService.isInitialized &&
            ballService.hasTemporaryBallNear(FootballLocation.from(location), ballSettings.shoot.range)


    // Dash input is claimed, then submitted separately. Both are no-ops before the dash service
    // exists.
    internal fun claimDashInput(player: Player): FootballDashClaim? =
        if (::dashService.isInitialized) dashService.claimInput(player) else null

    internal fun submitDash(playerId: UUID, claim: FootballDashClaim) {
        if (::dashService.isInitialized) dashService.submit(playerId, claim)
    }

    internal fun dashProgress(player: Player, nowMillis: Long): FootballDashProgressView? =
        if (::dashService.isInitialized) {
            dashService.progress(player.uniqueId, player.location, player.gameMode, nowMillis)
        } else {
            null
        }

    // Transient action-bar messages are dropped before the feedback service exists.
    internal fun submitFootballActionBarTransient(playerId: UUID, key: String, vararg replacements: Pair<String, String>) {
        if (::feedbackService.isInitialized) feedbackService.submitTransient(playerId, key, *replacements)
    }

    internal fun submitFootballActionBarTransient(playerId: UUID, component: Component) {
        if (::feedbackService.isInitialized) feedbackService.submitTransient(playerId, component)
    }

    fun updateDashPlayerLocation(playerId: UUID, location: Location) {
        if (::dashService.isInitialized) dashService.updateLocation(playerId, location)
    }

    // Schedules a global pass that queues one task per online player to record that player's
    // location for dash tracking. A failure while scheduling is logged instead of thrown.
    fun initializeOnlineDashPlayers() {
        try {
            runFootballGlobal {
                onlinePlayerIds().forEach { playerId ->
                    runPlayerIfOnline(playerId) { player ->
                        updateDashPlayerLocation(player.uniqueId, player.location)
                    }
                }
            }
        } catch (_: Throwable) {
            warnBall("Failed to initialize online football dash progress")
        }
    }

    // Removes the player's dash state and feedback state independently, each only if its service
    // exists.
    fun removeDashPlayer(playerId: UUID) {
        if (::dashService.isInitialized) dashService.removePlayer(playerId)
        if (::feedbackService.isInitialized) feedbackService.removePlayer(playerId)
    }

    // Queues the shot with the ball service. Before the service exists, it returns a
    // BALL_UNAVAILABLE rejection.
    internal fun shootBall(entity: Entity, request: FootballShotRequest, playerTick: Int): FootballShotSubmission =
        if (::ballService.isInitialized) {
            ballService.queueShot(entity, request, playerTick)
        } else {
            FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    internal fun shootCompensatedBall(
        aim: FootballAimRequest,
        request: FootballShotRequest,
        playerTick: Int
    ): FootballShotSubmission =
        if (::ballService.isInitialized) {
            ballService.queueCompensatedShot(aim, request, playerTick)
        } else {
            FootballShotSubmission.Rejected(FootballShotRejectReason.BALL_UNAVAILABLE)
        }

    // Input handlers capture this generation when the input arrives and pass it back to the send
    // methods, so feedback for input from before a limiter clear is dropped.
    internal fun kickFeedbackGeneration(playerId: UUID): FootballKickFeedbackGeneration =
        kickFeedbackLimiter.generation(playerId)

    // Stays silent for reasons without a message key and for a null lifecycle. The lifecycle and
    // generation are checked before claiming a limiter slot, again after claiming, and a third
    // time on the player's task, because any of them can change in between.
    internal fun sendKickRejected(
        playerId: UUID,
        reason: FootballShotRejectReason,
        lifecycle: FootballShotLifecycleStamp?,
        feedbackGeneration: FootballKickFeedbackGeneration
    ) {
        val key = FootballKickFeedback.messageKey(reason) ?: return
        val expectedLifecycle = lifecycle ?: return
        if (!acceptsKickFeedback(expectedLifecycle) || !kickFeedbackLimiter.isCurrent(feedbackGeneration)) return
        // Monotonic milliseconds derived from nanoTime, so changes to the wall clock do not affect
        // rate limiting.
        val now = System.nanoTime() / 1_000_000L
        // A null claim means the limiter refused this message for the player at this time.
        val claim = kickFeedbackLimiter.claim(playerId, now, feedbackGeneration) ?: return
        if (!acceptsKickFeedback(expectedLifecycle) || !kickFeedbackLimiter.accepts(claim)) return
        try {
            runPlayerIfOnline(playerId) { player ->
                if (acceptsKickFeedback(expectedLifecycle) && kickFeedbackLimiter.accepts(claim)) {
                    submitFootballActionBarTransient(player.uniqueId, key)
                }
            }
        } catch (_: Throwable) {
            // Feedback is best-effort; scheduling failures are ignored.
        }
    }

    // Shows the remaining cooldown, subject to the same three lifecycle and limiter checks as
    // sendKickRejected.
    internal fun sendKickCooldown(
        playerId: UUID,
        deadlineMillis: Long,
        lifecycle: FootballShotLifecycleStamp,
        feedbackGeneration: FootballKickFeedbackGeneration
    ) {
        if (!acceptsKickFeedback(lifecycle) || !kickFeedbackLimiter.isCurrent(feedbackGeneration)) return
        val now = System.nanoTime() / 1_000_000L
        // A deadline that has already passed produces no message.
        if (deadlineMillis <= now) return
        val claim = kickFeedbackLimiter.claim(playerId, now, feedbackGeneration) ?: return
        if (!acceptsKickFeedback(lifecycle) || !kickFeedbackLimiter.accepts(claim)) return
        try {
            runPlayerIfOnline(playerId) { player ->
                val remainingMillis = deadlineMillis - System.nanoTime() / 1_000_000L
                if (remainingMillis > 0L && acceptsKickFeedback(lifecycle) && kickFeedbackLimiter.accepts(claim)) {
                    submitFootballActionBarTransient(
                        player.uniqueId,
                        "ball_kick_cooldown",
                        "seconds" to FootballKickFeedback.formatSeconds(remainingMillis)
                    )
                }
            }
        } catch (_: Throwable) {
            // Feedback is best-effort; scheduling failures are ignored.
        }
    }

    internal fun clearKickFeedback() {
        kickFeedbackLimiter.clear()
    }

    private fun acceptsKickFeedback(lifecycle: FootballShotLifecycleStamp): Boolean =
        ::ballService.isInitialized && ballService.acceptsKickFeedback(lifecycle)

    // Sorted case-insensitively, so "bob" comes before "Carl".
    fun onlinePlayerNames(): List<String> =
        Bukkit.getOnlinePlayers()
            .map { it.name }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)

    // Sets or resets the ball skin of the field the player stands in. A request is claimed per
    // field and player, and each later step checks that request with fieldSkinRequests before
    // acting. A profile that already has a texture is committed at once. Otherwise an asynchronous
    // profile update runs against a 200-tick timeout, and only the path for which complete returns
    // true messages the player.
    fun setCurrentFieldSkin(player: Player, raw: String?) {
        val argument = raw?.trim()?.takeIf { it.isNotEmpty() }
        if (argument == null) {
            sendLiteralMsg(player, "skin_usage")
            return
        }
        val field = FootballFieldLocator.locate(fields().values, FootballLocation.from(player.location))
        if (field == null) {
            sendLiteralMsg(player, "not_in_total_area")
            return
        }
        val request = fieldSkinRequests.claim(field.id, player.uniqueId)
        if (argument.equals("reset", ignoreCase = true)) {
            commitFieldSkin(player, request, null, null)
            return
        }
        val profile = playerSkinProfile(argument)
        if (profile == null) {
            failFieldSkinRequest(player, request, argument)
            return
        }
        // The profile already carries a skin texture, so no network update is needed.
        if (profile.textures.skin != null) {
            val override = fieldSkinOverride(profile, argument)
            if (override == null) {
                failFieldSkinRequest(player, request, argument)
            } else {
                commitFieldSkin(player, request, override, argument)
            }
            return
        }

        // If update throws synchronously, this is treated the same as a failed lookup.
        val update = runCatching { profile.update() }.getOrNull()
        if (update == null) {
            failFieldSkinRequest(player, request, argument)
            return
        }

        // Give up on the lookup if it has not completed after 200 ticks.
        runFootballGlobalLater(FIELD_SKIN_LOOKUP_TIMEOUT_TICKS) {
            if (fieldSkinRequests.complete(request)) {
                runPlayerIfOnline(request.creatorId) { current ->
                    sendLiteralMsg(current, "skin_lookup_failed", "player" to argument)
                }
            }
        }

        // The result is handled on the requesting player's task. Once fieldSkinRequests stops
        // accepting the request, for example after the timeout completed it, the result is
        // ignored.
        update.whenComplete { updated, error ->
            runPlayerIfOnline(request.creatorId) { current ->
                if (!fieldSkinRequests.accepts(request)) return@runPlayerIfOnline
                if (error != null) {
                    failFieldSkinRequest(current, request, argument)
                    return@runPlayerIfOnline
                }
                val override = updated?.let { fieldSkinOverride(it, argument) }
                if (override == null) {
                    failFieldSkinRequest(current, request, argument)
                } else {
                    commitFieldSkin(current, request, override, argument)
                }
            }
        }
    }

    // Writes the override, or null for a reset, into the field through the coordinator. It reports
    // success or save failure only if this call completes the request.
    private fun commitFieldSkin(
        player: Player,
        request: FootballFieldSkinRequest,
        override: FootballFieldSkinOverride?,
        requestedPlayer: String?
    ) {
        // Online status and admin permission are checked again at commit time, since an
        // asynchronous lookup may finish long after the command was issued.
        if (!player.isOnline || !player.hasPermission("yuifootball.admin")) {
            fieldSkinRequests.complete(request)
            return
        }
        // A null result means the request is no longer current, so nothing is written and nothing
        // is reported.
        val result = fieldSkinRequests.withCurrent(request) {
            fieldMutations.update(request.fieldId) { it.copy(ballSkin = override) }
        } ?: return
        // If another path has already completed the request, this one reports nothing.
        if (!fieldSkinRequests.complete(request)) return
        if (result.isSuccess) {
            if (override == null) {
                sendLiteralMsg(player, "skin_reset_success", "id" to request.fieldId.value)
            } else {
                sendLiteralMsg(
                    player,
                    "skin_set_success",
                    "id" to request.fieldId.value,
                    "player" to override.playerName
                )
            }
        } else {
            sendLiteralMsg(
                player,
                "skin_save_failed",
                "id" to request.fieldId.value,
                "player" to (requestedPlayer ?: "reset")
            )
        }
    }

    // Reports the failure only if this call is the one that completes the request.
    private fun failFieldSkinRequest(player: Player, request: FootballFieldSkinRequest, requestedPlayer: String) {
        if (fieldSkinRequests.complete(request)) {
            sendLiteralMsg(player, "skin_lookup_failed", "player" to requestedPlayer)
        }
    }

    // Returns null when the profile has no UUID. The fallback name is kept only if it matches the
    // player-name pattern; otherwise null is passed as the name.
    private fun fieldSkinOverride(profile: PlayerProfile, fallbackName: String): FootballFieldSkinOverride? {
        val playerId = profile.uniqueId ?: return null
        return FootballFieldSkinRules.create(
            playerId,
            profile.name ?: fallbackName.takeIf {
                FOOTBALL_PLAYER_NAME_PATTERN.matches(it)
            },
            profile.textures.skin?.toString()
        )
    }

    // Claims a temporary-ball slot for the creator, optionally resolves a skin profile, then hands
    // over to continueTemporaryBallCreate. Every failure path cancels the claim so it is not left
    // held.
    fun spawnTemporaryBall(player: Player, rawSkinPlayerId: String? = null) {
        if (!::ballService.isInitialized) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to temporaryBallSeconds()
            )
            return
        }
        val creatorId = player.uniqueId
        // A null claim means the ball service refused a new creation for this player.
        val claim = ballService.claimTemporaryBallCreate(creatorId)
        if (claim == null) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to temporaryBallSeconds()
            )
            return
        }
        if (rawSkinPlayerId == null) {
            continueTemporaryBallCreate(player, claim, skinOverride = null)
            return
        }

        val skinPlayerId = rawSkinPlayerId.trim()
        val skinProfile = playerSkinProfile(skinPlayerId)
        if (skinProfile == null) {
            // No usable profile could be built from the argument, so the claim is released.
            ballService.cancelTemporaryBallCreate(claim)
            sendLiteralMsg(player, "temporary_ball_skin_not_found", "player" to skinPlayerId)
            return
        }
        if (skinProfile.textures.skin != null) {
            continueTemporaryBallCreate(player, claim, skinOverride = skinProfile)
            return
        }

        val update = runCatching {
            skinProfile.update()
        }.getOrNull()
        if (update == null) {
            ballService.cancelTemporaryBallCreate(claim)
            sendLiteralMsg(player, "temporary_ball_skin_not_found", "player" to skinPlayerId)
            return
        }
        // Give up on the skin lookup if it has not finished in time.
        runFootballGlobalLater(TEMPORARY_SKIN_LOOKUP_TIMEOUT_TICKS) {
            // The timeout and the completion both try cancelTemporaryBallCreate. Only the path for
            // which it returns true reports "not found".
            if (ballService.cancelTemporaryBallCreate(claim)) {
                runPlayerIfOnline(creatorId) { current ->
                    sendLiteralMsg(current, "temporary_ball_skin_not_found", "player" to skinPlayerId)
                }
            }
        }
        // Handled on the creator's task. Creation continues only when the updated profile has a
        // skin texture. Otherwise the claim is cancelled if it is still held.
        update.whenComplete { updated, error ->
            runPlayerIfOnline(creatorId) { current ->
                val resolved = if (error == null) {
                    updated?.takeIf { it.textures?.skin != null }
                } else {
                    null
                }
                if (resolved != null) {
                    continueTemporaryBallCreate(current, claim, resolved)
                } else if (ballService.cancelTemporaryBallCreate(claim)) {
                    sendLiteralMsg(current, "temporary_ball_skin_not_found", "player" to skinPlayerId)
                }
            }
        }
    }

    // Returns null for blank input. An online player found by UUID or exact name supplies a clone
    // of their profile. Otherwise a profile is created from the UUID, or from the name only if it
    // matches the pattern. For example, "ab_12" is accepted and "a b" yields null. An exception
    // during creation also yields null.
    private fun playerSkinProfile(raw: String): PlayerProfile? {
        if (raw.isBlank()) return null
        val uuid = runCatching { UUID.fromString(raw) }.getOrNull()
        // The profile is cloned so that later changes do not touch the live player's profile.
        val profile = (if (uuid != null) Bukkit.getPlayer(uuid) else Bukkit.getPlayerExact(raw))
            ?.playerProfile?.clone()
        if (profile != null) return profile
        return runCatching {
            if (uuid != null) {
                Bukkit.createPlayerProfile(uuid)
            } else if (FOOTBALL_PLAYER_NAME_PATTERN.matches(raw)) {
                Bukkit.createPlayerProfile(raw)
            } else {
                null
            }
        }.getOrNull()
    }

    // Computes the ball center from the player's position, yaw and claimed ball radius. It then
    // runs creation on the task for the target location and reports the outcome to the creator at
    // most once. If placement, world lookup or scheduling fails, the claim is cancelled and
    // "unavailable" is reported.
    private fun continueTemporaryBallCreate(
        player: Player,
        claim: FootballTemporaryBallCreateClaim,
        skinOverride: PlayerProfile?
    ) {
        val creatorId = player.uniqueId
        // The timeout is taken from the claim, so the message matches the settings the claim was
        // made under.
        val timeoutSeconds = temporaryBallSeconds(claim.idleTimeoutTicks)
        val playerLocation = player.location
        val center = runCatching {
            FootballTemporaryBallPlacement.center(
                FootballLocation.from(playerLocation),
                playerLocation.yaw,
                claim.ballRadius
            )
        }.getOrElse {
            if (ballService.cancelTemporaryBallCreate(claim)) {
                sendLiteralMsg(
                    player,
                    "temporary_ball_unavailable",
                    "seconds" to timeoutSeconds
                )
            }
            return
        }
        val world = world(center.world) ?: run {
            if (ballService.cancelTemporaryBallCreate(claim)) {
                sendLiteralMsg(
                    player,
                    "temporary_ball_unavailable",
                    "seconds" to timeoutSeconds
                )
            }
            return
        }
        val target = Location(world, center.x, center.y, center.z)
        val scheduled = runCatching {
            // Runs on the task for the target location, where the entity can be created.
            runAtBallLocation(target) {
                val result =
                    ballService.createTemporaryBall(
                        claim,
                        target,
                        skinOverride
                    )
                // A superseded creation ends silently, leaving the reply to the newer request.
                if (result == FootballTemporaryBallCreateResult.SUPERSEDED) return@runAtBallLocation
                // If completeTemporaryBallCreate returns false, nothing is reported.
                if (!ballService.completeTemporaryBallCreate(claim)) return@runAtBallLocation
                runPlayerIfOnline(creatorId) { current ->
                    if (!ballService.consumeTemporaryBallCreateFeedback(claim)) return@runPlayerIfOnline
                    val key = when (result) {
                        FootballTemporaryBallCreateResult.CREATED -> "temporary_ball_created"
                        FootballTemporaryBallCreateResult.REPLACED -> "temporary_ball_replaced"
                        FootballTemporaryBallCreateResult.BLOCKED -> "temporary_ball_blocked"
                        FootballTemporaryBallCreateResult.UNAVAILABLE -> "temporary_ball_unavailable"
                        FootballTemporaryBallCreateResult.SUPERSEDED -> return@runPlayerIfOnline
                    }
                    sendLiteralMsg(current, key, "seconds" to timeoutSeconds)
                }
            }
        }
        // If the location task could not be scheduled, the claim is released.
        if (scheduled.isFailure && ballService.cancelTemporaryBallCreate(claim)) {
            sendLiteralMsg(
                player,
                "temporary_ball_unavailable",
                "seconds" to timeoutSeconds
            )
        }
    }

    internal fun usesSplitKickControls(): Boolean =
        ballSettings.shoot.splitControlsEnabled

    internal fun rightClickDecision(
        mainHand: Boolean,
        mainHandMaterial: Material
    ): FootballRightClickDecision {
        // Reads the settings once, so all four inputs come from the same snapshot.
        val settings = ballSettings
        return FootballKickInputPolicy.decide(
            settings.shoot.splitControlsEnabled,
            settings.holding.enabled,
            mainHand,
            mainHandMaterial,
            settings.holding.requiredItem
        )
    }

    // Starts a per-tick player timer before calling tryHold, because tryHold takes the task. The
    // timer does nothing until a lease is stored. A Held result stores the lease, after which
    // followHold drives the ball each tick. A Rejected result cancels the timer. If the timer
    // cannot be created, the result is TASK_UNAVAILABLE.
    internal fun holdBall(
        entity: Entity,
        player: Player,
        heldItem: Material,
        acceptedBallCenter: FootballLocation? = null,
        tickLived: Int = player.ticksLived
    ): FootballHoldAttempt {
        if (!::ballService.isInitialized) {
            return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        }
        val location = player.location
        val leaseReference = AtomicReference<FootballHoldLease?>()
        val task = runPlayerTimer(player, 1L, 1L) { current, scheduled ->
            val lease = leaseReference.get() ?: return@runPlayerTimer
            // When followHold returns false, the hold has ended and the timer cancels itself.
            if (!ballService.followHold(lease, current)) {
                scheduled.cancel()
            }
        } ?: return FootballHoldAttempt.Rejected(FootballHoldRejectReason.TASK_UNAVAILABLE)

        return ballService.tryHold(
            entity = entity,
            request = FootballHoldRequest(
                playerId = player.uniqueId,
                playerName = player.name,
                world = player.world.name,
                location = FootballLocation.from(location),
                playerYaw = location.yaw,
                gameMode = player.gameMode,
                mainHandMaterial = heldItem,
                acceptedBallCenter = acceptedBallCenter
            ),
            task = task,
            playerTick = tickLived
        ).also { attempt ->
            when (attempt) {
                is FootballHoldAttempt.Held -> leaseReference.set(attempt.lease)
                is FootballHoldAttempt.Rejected -> task.cancel()
            }
        }
    }

    // Resolves the aim to a ball entity and center, then delegates to holdBall with that center as
    // the accepted position.
    internal fun holdCompensatedBall(
        aim: FootballAimRequest,
        player: Player,
        mainHandMaterial: Material
    ): FootballHoldAttempt {
        if (!::ballService.isInitialized) {
            return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        }
        val location = player.location
        val request = FootballHoldRequest(
            playerId = player.uniqueId,
            playerName = player.name,
            world = player.world.name,
            location = FootballLocation.from(location),
            playerYaw = location.yaw,
            gameMode = player.gameMode,
            mainHandMaterial = mainHandMaterial
        )
        val target = ballService.compensatedHoldTarget(aim, request)
            ?: return FootballHoldAttempt.Rejected(FootballHoldRejectReason.BALL_UNAVAILABLE)
        return holdBall(target.entity, player, mainHandMaterial, target.center, player.ticksLived)
    }

    internal fun sendHoldingRejected(player: Player, reason: FootballHoldRejectReason) {
        submitFootballActionBarTransient(player.uniqueId, FootballHoldFeedback.messageKey(reason))
    }

    // Yaw and hotbar slot are sent only for THROW. Any other action sends 0 for both. Returns
    // false before the ball service exists.
    fun releaseHeldBall(player: Player, action: FootballReleaseAction): Boolean {
        if (!::ballService.isInitialized) {
            return false
        }
        val location = player.location
        return ballService.requestRelease(
            FootballReleaseRequest(
                playerId = player.uniqueId,
                world = player.world.name,
                yaw = if (action == FootballReleaseAction.THROW) location.yaw else 0.0f,
                gameMode = player.gameMode,
                hotbarSlot = if (action == FootballReleaseAction.THROW) player.inventory.heldItemSlot else 0,
                action = action
            )
        )
    }

    fun resetHeldBall(playerId: UUID) {
        if (::ballService.isInitialized) {
            ballService.resetHeldBy(playerId)
        }
    }

    // Before the ball service exists, it fails with the code "module-disabled", which
    // ballResetFailure maps to the unknown-error message.
    fun resetBall(id: FootballFieldId): kotlin.Result<Unit> =
        if (::ballService.isInitialized) {
            ballService.reset(id)
        } else {
            kotlin.Result.failure(IllegalStateException("module-disabled"))
        }

    // Maps the reset failure codes to messages. Any other code, including null, gives the
    // unknown-error message.
    fun ballResetFailure(code: String?): String =
        when (code) {
            "field-not-found" -> getMessage("error_field_not_found")
            "world-unavailable" -> getMessage("error_world_unavailable")
            "field-disabled" -> getMessage("error_field_disabled")
            else -> getMessage("error_unknown")
        }

    fun isBallHitbox(entity: Entity): Boolean = ::ballRenderer.isInitialized && ballRenderer.isHitbox(entity)

    fun wakeBallNear(location: Location) {
        if (::ballService.isInitialized) {
            ballService.wakeNear(location)
        }
    }

    fun warnBall(message: String) = logWarning(message)

    // An out is recorded in the match only for OUT_OF_PLAY recoveries that carry a match
    // generation. The feedback announcement is made regardless.
    fun announceBallRecovery(
        field: FootballField,
        reason: FootballRecoveryReason,
        controller: FootballController?,
        matchGeneration: Long? = null,
        guard: () -> Boolean = { true }
    ) {
        if (reason == FootballRecoveryReason.OUT_OF_PLAY && matchGeneration != null && ::matchService.isInitialized) {
            matchService.recordOut(field.id, matchGeneration, controller)
        }
        if (::feedbackService.isInitialized) {
            feedbackService.announceRecovery(field, reason, controller, guard)
        }
    }

    // Converts ticks to seconds at 20 per second. Whole values print without decimals and others
    // with one decimal: 600 gives "30" and 610 gives "30.5".
    private fun temporaryBallSeconds(ticks: Long = ballSettings.testBall.idleTimeoutTicks): String {
        val seconds = ticks / 20.0
        return if (seconds % 1.0 == 0.0) seconds.toLong().toString()
        else String.format(Locale.ROOT, "%.1f", seconds)
    }

    // Records the goal in the match when a generation is given, then announces it. The own-goal
    // flag passed to feedback is true only when recordGoal accepted the goal and it was an own
    // goal.
    fun announceBallGoal(
        field: FootballField,
        goal: FootballGoalLock,
        location: Location,
        settings: FootballFeedbackSettings,
        matchGeneration: Long? = null,
        guard: () -> Boolean = { true }
    ) {
        var acceptedOwnGoal = false
        if (matchGeneration != null && ::matchService.isInitialized) {
            // Own-goal status is evaluated before recordGoal runs.
            val ownGoal = matchService.isOwnGoal(field.id, matchGeneration, goal.scoringSide, goal.scorer)
            acceptedOwnGoal = matchService.recordGoal(
                field.id,
                matchGeneration,
                goal.token,
                goal.scoringSide,
                goal.scorer
            ) && ownGoal
        }
        if (::feedbackService.isInitialized) {
            feedbackService.announceGoal(field, goal, location, settings, acceptedOwnGoal, guard)
        }
    }

    // A match is cleared when its field is deleted or disabled. The ball runtime is removed for a
    // deleted field and synced for any other field.
    internal fun reconcileBallField(id: FootballFieldId, field: FootballField?) {
        if (::matchService.isInitialized && (field == null || !field.enabled)) {
            matchService.clear(id)
        }
        if (!::ballService.isInitialized) {
            return
        }
        if (field == null) {
            ballService.removeField(id)
        } else {
            ballService.syncField(field)
        }
    }

    // Retries the targeted reconciliation first, then falls back to rebuilding every ball runtime.
    internal fun recoverBallFieldReconciliation(id: FootballFieldId, failure: Throwable) {
        warnBall("Football field $id was saved but runtime reconciliation failed; retrying: ${failure.message}")
        // The retry reads the field fresh from the repository rather than reusing the value from
        // the failed call.
        val retry = runCatching {
            val field = repository.get(id)
            reconcileBallField(id, field)
        }
        if (retry.isSuccess) return
        warnBall("Targeted runtime reconciliation failed for $id; rebuilding football runtimes")
        // The fallback reloads every ball runtime from the repository snapshot and then reseeds
        // online players.
        runCatching {
            ballService.reload(repository.snapshot().values, ballSettings)
            captureOnlinePlayers()
        }.onFailure { recovery ->
            retry.exceptionOrNull()?.let(failure::addSuppressed)
            // If the rebuild also fails, both the retry error and the rebuild error end up
            // suppressed on the original failure before the warning is logged.
            failure.addSuppressed(recovery)
            warnBall("Failed to rebuild football runtimes after saving $id: ${recovery.message}")
        }
    }

    // Returns fields only while protection is ready, the module is enabled and the repository
    // exists. Otherwise it returns an empty list.
    fun currentProtectionFields(): Collection<FootballField> =
        if (protectionReady && isEnabled() && ::repository.isInitialized) {
            repository.currentFields()
        } else {
            emptyList()
        }

    internal fun currentActiveAreaSettings(): FootballActiveAreaSettings = activeAreaSettings

    // Queues a task per online player that pushes a ball snapshot and a dash location. Failure to
    // schedule is logged, not thrown.
    private fun captureOnlinePlayers() {
        runCatching {
            runFootballGlobal {
                onlinePlayerIds().forEach { playerId ->
                    runPlayerIfOnline(playerId) { player ->
                        val location = FootballLocation.from(player.location)
                        // previous and current are the same location, so the seed snapshot carries
                        // no movement.
                        updateBallPlayer(
                            FootballPlayerSnapshot(
                                playerId = player.uniqueId,
                                playerName = player.name,
                                world = player.world.name,
                                previous = location,
                                current = location,
                                sprinting = player.isSprinting,
                                sneaking = player.isSneaking,
                                gameMode = player.gameMode,
                                updatedAtMillis = System.currentTimeMillis()
                            )
                        )
                        updateDashPlayerLocation(player.uniqueId, player.location)
                    }
                }
            }
        }.onFailure {
            warnBall("Failed to capture online football player snapshots after enable/reload")
        }
    }
    // Example: a configured 9.0 with range 0.1..4.0 gives 4.0, and NaN gives the default.
    private fun finiteConfigDouble(path: String, default: Double, minimum: Double, maximum: Double): Double
        = FootballNumericConfigRules.bounded(getConfigDouble(path, default), default, minimum, maximum)

    /**
     * Reads four impulses under the given path, for example
     * "shoot.pass.level-1.horizontal-impulse". Horizontal values are passed a limit of 5.0 and
     * vertical values 3.0.
     */
    private fun loadKickProfile(
        path: String,
        defaultOneHorizontal: Double,
        defaultOneVertical: Double,
        defaultTwoHorizontal: Double,
        defaultTwoVertical: Double
    ): FootballKickProfile = FootballKickProfile(
        levelOne = FootballShotImpulse(
            horizontal = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-1.horizontal-impulse", defaultOneHorizontal),
                defaultOneHorizontal,
                5.0
            ),
            vertical = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-1.vertical-impulse", defaultOneVertical),
                defaultOneVertical,
                3.0
            )
        ),
        levelTwo = FootballShotImpulse(
            horizontal = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-2.horizontal-impulse", defaultTwoHorizontal),
                defaultTwoHorizontal,
                5.0
            ),
            vertical = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-2.vertical-impulse", defaultTwoVertical),
                defaultTwoVertical,
                3.0
            )
        )
    )

    // Raw failures are '|'-separated codes; the part after ':' names the conflicting id.
    fun describeFailure(raw: String?): String =
        raw
            ?.takeIf { it.isNotBlank() }
            ?.split('|')
            ?.joinToString("；") { code ->
                val conflictId = code.substringAfter(':', "")
                // Each '|'-separated code gets its own message, and the messages are joined with
                // "；". For example, "a|b:x" produces the message for "a" with an empty id and the
                // message for "b:x" with id "x". Null or blank input gives the unknown-error
                // message.
                getMessage(FootballCreationFeedback.errorKey(code), "id" to conflictId)
            }
            ?: getMessage("error_unknown")

    private fun getConfigBoolean(key: String, default: Boolean): Boolean 
        = plugin.config.getBoolean(key, default)
    
    private fun getConfigInt(key: String, default: Int): Int 
        = plugin.config.getInt(key, default)

    private fun getConfigLong(key: String, default: Long): Long 
        = plugin.config.getLong(key, default)
    
    private fun getConfigDouble(key: String, default: Double): Double 
        = plugin.config.getDouble(key, default)
    
    // A null result from the config still falls back to the default.
    private fun getConfigString(key: String, default: String): String 
        = plugin.config.getString(key, default) ?: default
    
    private fun getConfigStringList(key: String): List<String> 
        = plugin.config.getStringList(key)

    // Returns the legacy '&'-translated string with the prefix and the replacements applied.
    fun getMessage(key: String, vararg replacements: Pair<String, String>): String {
        return plugin.messages.string(key, *replacements)
    }

    // With duplicate replacement keys, the last pair wins.
    fun getMessageComponent(key: String, vararg replacements: Pair<String, TextReplacement>): Component =
        plugin.messages.component(key, replacements.toMap())

    fun getLiteralMessageComponent(key: String, vararg replacements: Pair<String, String>): Component =
        plugin.messages.component(key, replacements.toLiteralReplacements())

    // A null sender receives nothing.
    fun sendMsgComponent(sender: CommandSender?, key: String, vararg replacements: Pair<String, TextReplacement>) {
        sender?.sendMessage(getMessageComponent(key, *replacements))
    }

    fun sendLiteralMsg(sender: CommandSender?, key: String, vararg replacements: Pair<String, String>) {
        sender?.sendMessage(getLiteralMessageComponent(key, *replacements))
    }

    // Each line of a multi-line message is sent as a separate message.
    fun sendLiteralRaw(sender: CommandSender?, key: String, vararg replacements: Pair<String, String>) {
        sender?.let { explicitSender ->
            plugin.messages.lines(key, replacements.toLiteralReplacements()).forEach(explicitSender::sendMessage)
        }
    }

    private fun Array<out Pair<String, String>>.toLiteralReplacements(): Map<String, TextReplacement> =
        associate { (key, value) -> key to TextReplacement.Literal(value) }

    // The listener is tracked only after registerEvents succeeds, so a throwing registration is
    // not tracked.
    private fun registerListener(listener: Listener) {
        plugin.server.pluginManager.registerEvents(listener, plugin)
        registeredListeners += listener
    }

    private fun unregisterListeners() {
        registeredListeners.forEach(HandlerList::unregisterAll)
        registeredListeners.clear()
    }

    internal fun logWarning(message: String) {
        plugin.logger.warning(message)
    }

    // Both skin lookups give up after 200 ticks.
    companion object {
        private const val TEMPORARY_SKIN_LOOKUP_TIMEOUT_TICKS = 200L
        private const val FIELD_SKIN_LOOKUP_TIMEOUT_TICKS = 200L
    }
}
