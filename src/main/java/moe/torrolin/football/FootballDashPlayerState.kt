/*
 * Movement flags of a player, sampled for FootballDashPolicy.rejection to judge a dash.
 */
package moe.torrolin.football

data class FootballDashPlayerState(
    val onGround: Boolean,
    val flying: Boolean,
    val gliding: Boolean,
    val swimming: Boolean,
    val insideVehicle: Boolean,
    val spectator: Boolean,
    val holdingBall: Boolean,
)
