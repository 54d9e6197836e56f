/*
 * Holds one render step of a field's ball: generation and sequence numbers, previous and current
 * centre, an optional pose and a responsive flag.
 */
package moe.torrolin.football

internal data class FootballRenderFrame(
    val fieldId: FootballFieldId,
    val generation: Long,
    val sequence: Long,
    val previousCenter: FootballLocation,
    val center: FootballLocation,
    val pose: FootballBallPose?,
    val responsive: Boolean,
)
