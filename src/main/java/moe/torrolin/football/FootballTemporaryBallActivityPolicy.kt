/*
 * Sorts every activity value into one of two groups through an exhaustive when with no else
 * branch. A new enum constant therefore fails compilation until it is placed in a group.
 */
package moe.torrolin.football

/** Decides whether a temporary ball's current activity refreshes its idle countdown. */
internal object FootballTemporaryBallActivityPolicy {
    fun refreshes(activity: FootballTemporaryBallActivity): Boolean = when (activity) {
        // An active shot, body touch, stop, hold, hold movement or release counts as refreshing.
        FootballTemporaryBallActivity.SHOT,
        FootballTemporaryBallActivity.BODY_TOUCH,
        FootballTemporaryBallActivity.STOPPING,
        FootballTemporaryBallActivity.HOLD,
        FootballTemporaryBallActivity.HOLD_MOVEMENT,
        FootballTemporaryBallActivity.RELEASE -> true

        // Failed input, passive contact, passive physics, proximity and a static hold return
        // false.
        FootballTemporaryBallActivity.FAILED_INPUT,
        FootballTemporaryBallActivity.PASSIVE_OVERLAP,
        FootballTemporaryBallActivity.PASSIVE_PHYSICS,
        FootballTemporaryBallActivity.NEARBY,
        FootballTemporaryBallActivity.STATIC_HOLD -> false
    }
}
