/*
 * Supplies the reset state and counts consecutive ticks spent outside the total range to decide
 * when to recover the ball.
 */
package moe.torrolin.football

import org.bukkit.util.Vector

/**
 * ボールのリセット状態と範囲外復旧の判定規則です。
 */
internal object FootballBallRuntimeRules {
    /**
     * A reset puts the ball at spawn with zero velocity.
     */
    fun resetState(spawn: FootballLocation): FootballMotionState =
        FootballMotionState(spawn, Vector())

    fun resetPose(): FootballBallPose = FootballBallPose.IDENTITY

    // 範囲と交差していれば 0 に戻し、外にいれば 1 加算します。
    fun outsideTicks(previous: Int, intersectsTotal: Boolean): Int =
        if (intersectsTotal) 0 else previous + 1

    /**
     * With a limit of 20, recovery starts on the 20th consecutive outside tick, and a limit of 0
     * or less always returns true.
     */
    fun shouldRecover(outsideTicks: Int, limit: Int): Boolean =
        outsideTicks >= limit
}
