/*
 * Outcome of FootballDashPolicy.velocity; only SUCCESS carries a new velocity.
 */
package moe.torrolin.football

enum class FootballDashVelocityResult {
    SUCCESS,
    SPEED_CAP,
    NO_CHANGE,
}
