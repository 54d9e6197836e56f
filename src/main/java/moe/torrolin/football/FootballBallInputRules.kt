/*
 * Ball input is accepted only when there is neither a goal lock nor a holder.
 */
package moe.torrolin.football

object FootballBallInputRules {
    fun accepts(
        goal: FootballGoalLock?,
        holder: FootballBallHolder? = null,
    ): Boolean = goal == null && holder == null
}
