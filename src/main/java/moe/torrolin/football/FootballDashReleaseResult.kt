package moe.torrolin.football

enum class FootballDashReleaseResult {
    /** The first press only starts the timing. */
    ARMED,
    /** Pressed again before the minimum release ticks. */
    TOO_EARLY,
    RELEASE,
}
