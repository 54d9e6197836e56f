/*
 * Why a dash is refused; NONE lets it go ahead.
 */
package moe.torrolin.football

enum class FootballDashRejection {
    NONE,
    GROUND_REQUIRED,
    HOLDING_BLOCKED,
    /**
     * Named first when several reasons apply.
     */
    INVALID_STATE,
}
