package moe.torrolin.football

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * A pending test-ball creation. token is unique per claim, so two claims of one creator in the
 * same service generation are never equal and a superseded claim is never accepted.
 */
data class FootballTemporaryBallCreateClaim(
    val creatorId: UUID,
    val serviceGeneration: Long,
    val idleTimeoutTicks: Long,
    val ballRadius: Double,
    val token: Long = tokens.incrementAndGet(),
) {
    companion object {
        private val tokens = AtomicLong()
    }
}

enum class FootballTemporaryBallCreateResult {
    CREATED,
    REPLACED,
    BLOCKED,
    UNAVAILABLE,
    SUPERSEDED,
}

enum class FootballTemporaryBallPlacementStatus {
    UNAVAILABLE,
    BLOCKED,
    CLEAR,
}

/** What happened to a test ball; FootballTemporaryBallActivityPolicy says which refresh its idle timeout. */
enum class FootballTemporaryBallActivity {
    SHOT,
    BODY_TOUCH,
    STOPPING,
    HOLD,
    HOLD_MOVEMENT,
    RELEASE,
    FAILED_INPUT,
    PASSIVE_OVERLAP,
    PASSIVE_PHYSICS,
    NEARBY,
    STATIC_HOLD,
}
