package moe.torrolin.football

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.bukkit.event.Listener

class FootballModule(private val plugin: YuiFootballPlugin) {

    /**
     * Both the failed-enable path and disable call unregisterListeners, so a module that failed to
     * enable is not left with listeners still active.
     */
    private val registeredListeners = mutableListOf<Listener>()

    /**
     * Volatile because isEnabled may be read off the thread that calls enable and disable.
     */
    @Volatile
    private var enabled = false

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
    /**
     * One counter per field, held in a concurrent map so entries can be created and updated
     * without external locking.
     */
    private val candidateTokens = ConcurrentHashMap<FootballFieldId, AtomicLong>()
    private val kickFeedbackLimiter = FootballKickFeedbackLimiter()

    @Volatile
    private var protectionReady = false

    @Volatile
    private var ballSettings = FootballBallSettings()

    @Volatile
    private var activeAreaSettings = FootballActiveAreaSettings()

    private var dashSettings = FootballDashSettings()

    @Volatile
    private var matchSettings = FootballMatchSettings()

    /**
     * Looked up from the plugin on every call, so callers get whatever renderer the plugin
     * currently holds.
     */
    internal fun sharedTextRenderer(): TextRenderer
        = plugin.getTextRenderer()


    /**
     * loadConfig runs before doEnable so startup reads the current settings. If loadConfig itself
     * throws, nothing has started yet and no cleanup runs.
     */
    fun enable() {
        loadConfig()
        try {
            // If doEnable fails partway, doDisable below tears down whatever it had built. The
            // module stays reported as disabled and the original error reaches the caller.
            doEnable()
            // 只有启用成功后才公开启用状态；失败时明确走关闭清理。
            enabled = true
        } catch (error: Exception) {
            // 关闭清理若自身失败，也必须保留。
            runCatching { doDisable() }
                .exceptionOrNull()
                ?.let(error::addSuppressed)

            // Listeners are unregistered after cleanup even when doDisable threw, because its
            // failure was only attached as suppressed and did not leave this block.
            unregisterListeners()
            throw error
        }
    }

    /**
     * The flag is cleared before teardown, so isEnabled already reports false while doDisable is
     * still running.
     */
    fun disable() {
        enabled = false

        try {
            doDisable()
        } finally {
            // In finally so listeners are released even when doDisable throws. That exception
            // still propagates afterwards.
            unregisterListeners()
        }
    }

    /**
     * The files are reread first so loadConfig parses the new contents. doReload then runs against
     * the settings fields replaced here.
     */
    fun reload() {
        plugin.reloadFiles()
        loadConfig()
        doReload()
    }

    /**
     * True only after doEnable returned normally, and false from the moment disable starts.
     */
    fun isEnabled(): Boolean {
        return enabled
    }
        /**
         * Rebuilds every settings object from the config and assigns each field whole. A reader of
         * a volatile field sees either the old or the new object, never a mix.
         */
        private fun loadConfig() {
        activeAreaSettings = FootballActiveAreaSettings(
            horizontalMargin = FootballActiveAreaConfigRules
                .horizontalMargin(
                    getConfigDouble(
                        "field-active-area.horizontal-margin",
                        3.0
                    )
                )
        )

    // finiteConfigDouble takes the key, a default, then a lower and an upper bound. The .coerceIn
    // calls on integer keys clamp to the stated range, so an out-of-range config value becomes the
    // nearest bound rather than an error.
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
            levelOneHorizontal = 0.54,
            levelOneVertical = 0.03,
            levelTwoHorizontal = 0.72,
            levelTwoVertical = 0.05
        ),
        powerShot = loadKickProfile(
            path = "shoot.power-shot",
            levelOneHorizontal = 0.98,
            levelOneVertical = 0.55,
            levelTwoHorizontal = 1.10,
            levelTwoVertical = 0.68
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
        hitRange = finiteConfigDouble(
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
        soundId = getConfigString(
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

        // Unlike the settings above, most dash values are passed raw and left to
        // FootballDashConfigRules.normalize. Only the sound volume, the pitch and particleCount
        // (0..100) are bounded here.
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
                minimumImpulse = getConfigDouble(
                    "player-abilities.dash.minimum-horizontal-impulse",
                    0.24
                ),
                maximumImpulse = getConfigDouble(
                    "player-abilities.dash.maximum-horizontal-impulse",
                    0.8
                ),
                maximumHorizontalSpeed = getConfigDouble(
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
                soundId = getConfigString(
                    "player-abilities.dash.sound",
                    "ENTITY_PLAYER_ATTACK_SWEEP"
                ),
                volume = FootballDashConfigRules.finite(
                    getConfigDouble(
                        "player-abilities.dash.sound-volume",
                        0.7
                    ),
                    0.7,
                    0.0,
                    4.0
                )
                    .toFloat(),
                pitch = FootballDashConfigRules.finite(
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
        // Unparsable names are dropped by mapNotNull and repeats by distinct before the count, so
        // a list naming one color twice still falls back to all colors.
        val colors = if (configuredColors.size >= 2) configuredColors else FootballMatchColor.entries

        // Each limit here is clamped on its own range, and those ranges overlap. A minimum may
        // exceed its maximum at this point (min-duration up to 3600, max-duration down to 60), so
        // these values must only be used through the corrected copy below.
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
                kickoffSound = getConfigString("match.countdown.kickoff-sound", "BLOCK_NOTE_BLOCK_PLING"),
                countdownSoundVolume = finiteConfigDouble("match.countdown.sound-volume", 0.8, 0.0, 1.0).toFloat(),
                countdownBasePitch = finiteConfigDouble("match.countdown.base-pitch", 0.9, 0.5, 2.0).toFloat(),
                countdownPitchStep = finiteConfigDouble("match.countdown.pitch-step", 0.2, 0.0, 0.5).toFloat(),
                kickoffPitch = finiteConfigDouble("match.countdown.kickoff-pitch", 1.2, 0.5, 2.0).toFloat(),
                resultDisplaySeconds = getConfigLong("match.result-display-seconds", 10L).coerceIn(1L, 60L),
                colors = colors
            )
        // 保证上限不小于下限，默认时长落在上下限之间。
        val maxDuration = settings.maxDurationSeconds.coerceAtLeast(settings.minDurationSeconds)
        // The match values are clamped one at a time above, so their ranges can still cross. With
        // min-duration 600 and max-duration 300, maxDuration becomes 600 and the default is forced
        // into 600..600, giving 600. maxAddedSeconds and maxTotalAddedSeconds are only raised to
        // at least minAddedSeconds; they are not compared with each other.
        matchSettings = settings.copy(
            defaultDurationSeconds = settings.defaultDurationSeconds.coerceIn(settings.minDurationSeconds, maxDuration),
            maxDurationSeconds = maxDuration,
            maxAddedSeconds = settings.maxAddedSeconds.coerceAtLeast(settings.minAddedSeconds),
            maxTotalAddedSeconds = settings.maxTotalAddedSeconds.coerceAtLeast(settings.minAddedSeconds)
        )
    }

    companion object {
        /**
         * 200 ticks is 10 seconds at the standard 20 ticks per second.
         */
        private const val TEMPORARY_SKIN_LOOKUP_TIMEOUT_TICKS = 200L
        private const val FIELD_SKIN_LOOKUP_TIMEOUT_TICKS = 200L
    }
}
