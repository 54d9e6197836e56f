/*
 * Decides whether a running field runtime can be kept when the stored field changes: reuse needs
 * an equal id, enabled flag and every geometric region, so edits to other properties such as the
 * ball skin do not force a rebuild.
 */
package moe.torrolin.football

internal object FootballFieldRuntimeRules {
    /**
     * 只有标识、启停状态和全部几何区域都不变时才可原地复用 runtime。
     */
    fun mayReuse(
        current: FootballField,
        next: FootballField,
    ): Boolean =
        current.id == next.id &&
            current.enabled == next.enabled &&
            current.totalArea == next.totalArea &&
            current.playArea == next.playArea &&
            current.redGoal == next.redGoal &&
            current.blueGoal == next.blueGoal &&
            current.ballSpawn == next.ballSpawn
}
