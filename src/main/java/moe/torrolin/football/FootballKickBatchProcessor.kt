/*
 * Applies a batch of shots to the ball's velocity in order, so each shot builds on the velocity
 * left by the one before it. The caller's accepts predicate checks each shot first. The shot's new
 * velocity is then computed and handed to the cooldown state, which decides whether it takes
 * effect. Applied shots may have their impulse randomly dispersed. Each shot adds exactly one
 * outcome, and the result carries the final velocity, the outcomes in shot order and the last
 * applied shot.
 */
package moe.torrolin.football

import java.util.concurrent.ThreadLocalRandom

import org.bukkit.util.Vector

internal object FootballKickBatchProcessor {
    fun apply(
        initialVelocity: Vector,
        shots: List<FootballAcceptedShot>,
        nowMillis: Long,
        settings: FootballBallSettings,
        cooldowns: FootballKickCooldownState,
        dispersionSamples: () -> FootballShotDirectionDispersionSamples = {
            ThreadLocalRandom.current().let {
                // The default draws two independent uniform samples in [0, 1) on each call.
                FootballShotDirectionDispersionSamples(
                    verticalUnit = it.nextDouble(),
                    horizontalUnit = it.nextDouble(),
                )
            }
        },
        accepts: (FootballAcceptedShot) -> Boolean,
    ): FootballKickBatchResult {
        // Works on a copy so the caller's initial vector is not touched by the shot math.
        var velocity = initialVelocity.clone()
        var lastSuccessful: FootballAcceptedShot? = null
        val outcomes = ArrayList<FootballKickAttemptOutcome>(shots.size)
        shots.forEach { shot ->
            if (!accepts(shot)) {
                outcomes += FootballKickAttemptOutcome.LifecycleRejected(shot)
                return@forEach
            }
            val request = shot.request
            // Copies the velocity again so that both addShot and the dispersion branch start from
            // the same pre-shot velocity.
            val velocityBeforeShot = velocity.clone()
            val nextVelocity = FootballBallPhysics.addShot(
                velocity = velocityBeforeShot,
                yaw = request.yaw,
                settings = settings,
                action = request.action,
                hotbarSlot = request.hotbarSlot,
            )
            // The cooldown state receives the before and after velocities. Only Applied changes
            // the velocity or lastSuccessful; every other result just records an outcome.
            when (
                val result = cooldowns.consumeIfAllowedAndChanged(
                    request.playerId,
                    nowMillis,
                    settings.shoot,
                    velocity,
                    nextVelocity,
                )
            ) {
                is FootballKickCooldownResult.Applied -> {
                    // With no dispersion range, the undispersed nextVelocity is kept. Otherwise
                    // the shot is rebuilt from the raw impulse with random dispersion, while the
                    // cooldown decision above was made on the undispersed velocity.
                    velocity = if (
                        FootballShotDirectionDispersion.range(
                            velocityBeforeShot,
                            request.action,
                            settings.shoot.directionDispersion,
                        ) == null
                    ) {
                        nextVelocity
                    } else {
                        val baseImpulse = FootballBallPhysics.shotImpulse(
                            yaw = request.yaw,
                            settings = settings.shoot,
                            action = request.action,
                            hotbarSlot = request.hotbarSlot,
                        )
                        val dispersedImpulse = FootballShotDirectionDispersion.apply(
                            impulse = baseImpulse,
                            velocityBeforeShot = velocityBeforeShot,
                            action = request.action,
                            settings = settings.shoot.directionDispersion,
                            samples = dispersionSamples(),
                        )
                        FootballBallPhysics.addShotImpulse(
                            velocity = velocityBeforeShot,
                            impulse = dispersedImpulse,
                            settings = settings.physics,
                        )
                    }
                    lastSuccessful = shot
                    outcomes += FootballKickAttemptOutcome.Applied(shot)
                }
                is FootballKickCooldownResult.PlayerCooldown -> outcomes +=
                    FootballKickAttemptOutcome.PlayerCooldown(
                        shot,
                        nowMillis.deadline(result.remainingMillis),
                    )
                is FootballKickCooldownResult.GlobalCooldown -> outcomes +=
                    FootballKickAttemptOutcome.GlobalCooldown(
                        shot,
                        nowMillis.deadline(result.remainingMillis),
                    )
                FootballKickCooldownResult.NoVelocityChange -> outcomes +=
                    FootballKickAttemptOutcome.NoVelocityChange(shot)
            }
        }
        return FootballKickBatchResult(velocity, outcomes, lastSuccessful)
    }

    /**
     * Adds a remaining duration to now and clamps at Long.MAX_VALUE instead of overflowing; now =
     * MAX - 5 with 10 ms left gives MAX.
     */
    private fun Long.deadline(durationMillis: Long): Long =
        if (durationMillis > Long.MAX_VALUE - this) {
            Long.MAX_VALUE
        } else {
            this + durationMillis
        }
}
