package moe.torrolin.football

internal object FootballRecoveryPolicy {
    /**
     * An awake field ball keeps ticking. A sleeping one keeps ticking only during the out-of-play
     * grace, so the outside-ticks count can run out.
     */
    fun shouldContinueTick(sleeping: Boolean, outOfPlayGrace: Boolean): Boolean =
        !sleeping || outOfPlayGrace
}
