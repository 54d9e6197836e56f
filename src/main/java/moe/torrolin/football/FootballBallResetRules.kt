/*
 * Decides whether a reset requested earlier may still go ahead, by comparing the counters recorded
 * in the expectation with the current ones. The generation must always match. Each token is
 * checked only when the expectation sets it, and the reset is refused while a tick is scheduled if
 * the expectation asks for that.
 */
package moe.torrolin.football

/**
 * reset の予約時に指定した全てが最終 commit 時も一致する場合だけ実行する compare-and-reset 規則。
 */
object FootballBallResetRules {
    /**
     * expectation が null の場合は制限なく受理します。
     */
    fun accepts(
        currentGeneration: Long,
        currentStillToken: Long,
        currentGoalToken: Long,
        currentHoldToken: Long,
        expectation: FootballBallResetExpectation?,
        tickScheduled: Boolean = false,
    ): Boolean {
        // A null expectation skips every check.
        val expected = expectation ?: return true
        if (currentGeneration != expected.generation) return false
        // A null token means that aspect is not compared.
        expected.stillToken?.let { if (currentStillToken != it) return false }
        expected.goalToken?.let { if (currentGoalToken != it) return false }
        expected.holdToken?.let { if (currentHoldToken != it) return false }
        if (expected.requireNoScheduledTick && tickScheduled) return false
        return true
    }
}
