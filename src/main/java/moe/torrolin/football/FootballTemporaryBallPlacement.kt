package moe.torrolin.football

object FootballTemporaryBallPlacement {
    private const val FORWARD_DISTANCE = 1.5

    /**
     * The centre of a new test ball: FORWARD_DISTANCE ahead of the player along the yaw, resting at
     * the player's foot level. Throws on non-finite input or a radius that is not positive.
     */
    fun center(player: FootballLocation, yaw: Float, ballRadius: Double): FootballLocation {
        require(player.isFinite() && yaw.isFinite() && ballRadius.isFinite() && ballRadius > 0.0) {
            "invalid-temporary-ball-placement"
        }
        return FootballBallHolding.center(
            player,
            yaw,
            FootballHoldingSettings(forwardOffset = FORWARD_DISTANCE, heightOffset = ballRadius),
        )
    }
}
