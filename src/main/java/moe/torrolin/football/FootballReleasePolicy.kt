/*
 * Maps a release action to ball velocity, touch kind and kick sound: a throw launches like a power
 * shot, while a place leaves the ball still and silent.
 */
package moe.torrolin.football

import org.bukkit.util.Vector

internal object FootballReleasePolicy {
    fun velocity(
        request: FootballReleaseRequest,
        settings: FootballBallSettings,
    ): Vector =
        when (request.action) {
            // Starts from a zero vector, so the throw's speed is only what addShot gives for a
            // power shot at the request's yaw and hotbar slot.
            FootballReleaseAction.THROW ->
                FootballBallPhysics.addShot(
                    velocity = Vector(),
                    yaw = request.yaw,
                    settings = settings,
                    action = FootballKickAction.POWER_SHOT,
                    hotbarSlot = request.hotbarSlot,
                )

            FootballReleaseAction.PLACE -> Vector()
        }

    fun touchKind(action: FootballReleaseAction): FootballTouchKind =
        when (action) {
            FootballReleaseAction.THROW -> FootballTouchKind.SHOT
            FootballReleaseAction.PLACE -> FootballTouchKind.HOLD
        }

    fun playsKickSound(action: FootballReleaseAction): Boolean =
        action == FootballReleaseAction.THROW
}
