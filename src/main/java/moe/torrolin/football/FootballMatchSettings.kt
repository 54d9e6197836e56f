package moe.torrolin.football

/**
 * Defaults mirror config.yml's match section. colors defaults to every colour until loadConfig
 * reads the configured list.
 */
data class FootballMatchSettings(
    val defaultDurationSeconds: Long = 600L,
    val minDurationSeconds: Long = 60L,
    val maxDurationSeconds: Long = 10_800L,
    val countdownSeconds: Long = 3L,
    val decisionSeconds: Long = 60L,
    val minAddedSeconds: Long = 60L,
    val maxAddedSeconds: Long = 1_800L,
    val maxTotalAddedSeconds: Long = 3_600L,
    val maxTeamNameLength: Int = 16,
    val refereeBroadcastMaxLength: Int = 80,
    val bossBarPeriodTicks: Long = 5L,
    val readyNameLimit: Int = 3,
    val readyDeadZone: Double = 0.25,
    val readyBelowGroundTolerance: Double = 2.0,
    val readyAboveGroundTolerance: Double = 3.0,
    val statusBroadcastSeconds: Long = 60L,
    val countdownTickSound: String = "BLOCK_NOTE_BLOCK_HAT",
    val countdownKickoffSound: String = "BLOCK_NOTE_BLOCK_PLING",
    val countdownSoundVolume: Float = 0.8f,
    val countdownBasePitch: Float = 0.9f,
    val countdownPitchStep: Float = 0.2f,
    val countdownKickoffPitch: Float = 1.2f,
    val resultDisplaySeconds: Long = 10L,
    val colors: List<FootballMatchColor> = FootballMatchColor.entries,
)
