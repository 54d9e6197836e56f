/*
 * Runs the dash on top of FootballDashRhythm and gates every step on a generation counter that
 * start and stop both increment. Each step reads that counter first and gives up if it has moved
 * or the service stopped. Location updates set or clear a player's press timer. claimInput records
 * the player's yaw and movement keys, and submit passes that claim to attempt through
 * module.runPlayerIfOnline. attempt scores the press, checks the player's state, then sets the
 * velocity and plays feedback. Presses, velocity writes and feedback all run under lifecycleLock,
 * so they cannot interleave with a stop's reset.
 */
package moe.torrolin.football

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory
import org.bukkit.entity.Player

class FootballDashService(private val module: FootballModule) {
    /**
     * Held by start, stop, press scoring, velocity writes and feedback, so a rhythm reset and a
     * stale side effect never overlap.
     */
    private val lifecycleLock = Any()
    private val rhythm = FootballDashRhythm()
    /**
     * Claims and progress views carry the value they read and are dropped once it differs from
     * this counter.
     */
    private val generation = AtomicLong()

    @Volatile
    private var settings = FootballDashSettings(false)

    @Volatile
    private var running = false

    fun start(settings: FootballDashSettings) {
        synchronized(lifecycleLock) {
            rhythm.clear()
            this.settings = FootballDashConfigRules.normalize(settings)
            // A restart also increments, so a claim taken before the restart fails isCurrent even
            // though running is true again.
            generation.incrementAndGet()
            running = true
        }
        // Called after the lock is released, once running is already true.
        module.initializeOnlineDashPlayers()
    }

    fun stop() {
        synchronized(lifecycleLock) {
            running = false
            generation.incrementAndGet()
            rhythm.clear()
        }
    }

    fun removePlayer(playerId: UUID) {
        rhythm.remove(playerId)
    }

    fun progress(
        playerId: UUID,
        location: Location,
        gameMode: GameMode,
        nowMillis: Long = System.nanoTime() / 1_000_000L
    ): FootballDashProgressView? {
        // Settings and generation are read once, so the policy check and the view use one
        // consistent snapshot.
        val current = settings
        val expectedGeneration = generation.get()
        if (!running || gameMode == GameMode.SPECTATOR ||
            !FootballDashPolicy.claimsInput(
                fields = module.fields().values,
                location = FootballLocation.from(location),
                configured = current.enabled,
                temporaryBallActive = module.hasTemporaryBallNear(location),
                activeAreaSettings = module.currentActiveAreaSettings()
            )
        ) {
            return null
        }
        // A view built across a start or stop carries the old generation and is discarded.
        return FootballDashProgressPolicy.view(
            generation = expectedGeneration,
            startedAtMillis = rhythm.startedAt(playerId),
            nowMillis = nowMillis,
            fullChargeTicks = current.fullChargeTicks
        )?.takeIf { isCurrent(it.generation) }
    }

    fun updateLocation(playerId: UUID, location: Location) {
        val current = settings
        val tracksProgress = running && FootballDashPolicy.tracksProgress(
            fields = module.fields().values,
            location = FootballLocation.from(location),
            configured = current.enabled,
            temporaryBallActive = module.hasTemporaryBallNear(location),
            activeAreaSettings = module.currentActiveAreaSettings()
        )
        // enter keeps an existing time, so repeated updates inside the area do not reset the
        // charge. Leaving removes the timer, so the first press after returning only arms.
        if (tracksProgress) {
            rhythm.enter(playerId, System.nanoTime() / 1_000_000L)
        } else {
            rhythm.remove(playerId)
        }
    }

    fun claimInput(player: Player): FootballDashClaim? {
        val current = settings
        val expectedGeneration = generation.get()
        val location = player.location
        val inputAllowed = running && FootballDashPolicy.claimsInput(
            fields = module.fields().values,
            location = FootballLocation.from(location),
            configured = current.enabled,
            temporaryBallActive = module.hasTemporaryBallNear(location),
            activeAreaSettings = module.currentActiveAreaSettings()
        )
        // Checked again after the policy call, so a stop or restart during that call yields no
        // claim.
        if (!inputAllowed || !isCurrent(expectedGeneration)) return null
        val input = player.currentInput
        val snapshot = FootballDashPolicy.snapshot(
            yaw = location.yaw,
            forward = input.isForward,
            backward = input.isBackward,
            left = input.isLeft,
            right = input.isRight
        )
        val claim = FootballDashClaim(expectedGeneration, snapshot)
        // A final check against live state: the claim is returned only if the service is still
        // running on the same generation.
        return claim.takeIf { FootballDashPolicy.acceptsClaim(running, generation.get(), it) }
    }

    fun submit(playerId: UUID, claim: FootballDashClaim) {
        // Stale claims are dropped before runPlayerIfOnline is called. attempt checks again,
        // because state can change before it runs.
        if (!FootballDashPolicy.acceptsClaim(running, generation.get(), claim)) return
        module.runPlayerIfOnline(playerId) { player -> attempt(player, claim) }
    }

    private fun attempt(player: Player, claim: FootballDashClaim) {
        val expectedGeneration = claim.generation
        val current = settings
        if (!isCurrent(expectedGeneration) || !FootballDashPolicy.claimsInput(
                fields = module.fields().values,
                location = FootballLocation.from(player.location),
                configured = current.enabled,
                temporaryBallActive = module.hasTemporaryBallNear(player.location),
                activeAreaSettings = module.currentActiveAreaSettings()
            )
        ) {
            return
        }
        val nowMillis = System.nanoTime() / 1_000_000L
        // Scored under the lock after one more generation check, so a press cannot write a
        // timestamp back after stop has cleared the rhythm.
        val release = synchronized(lifecycleLock) {
            if (!isCurrent(expectedGeneration)) return
            rhythm.press(player.uniqueId, nowMillis, current)
        }
        // Checked after press, so a rejected press still records its time and the charge starts
        // again from there.
        val rejection = FootballDashPolicy.rejection(
            settings = current,
            state = FootballDashPlayerState(
                onGround = player.isOnGround,
                flying = player.isFlying,
                gliding = player.isGliding,
                swimming = player.isSwimming,
                insideVehicle = player.isInsideVehicle,
                spectator = player.gameMode == GameMode.SPECTATOR,
                holdingBall = module.isBallHeldBy(player.uniqueId)
            )
        )
        when (rejection) {
            FootballDashRejection.GROUND_REQUIRED -> {
                feedback(player, expectedGeneration, "dash_ground_required"); return
            }
            FootballDashRejection.HOLDING_BLOCKED -> {
                feedback(player, expectedGeneration, "dash_holding_blocked"); return
            }
            FootballDashRejection.INVALID_STATE -> {
                feedback(player, expectedGeneration, "dash_invalid_state"); return
            }
            FootballDashRejection.NONE -> Unit
        }
        // ARMED (the first press) and TOO_EARLY end here without any message.
        if (release.result != FootballDashReleaseResult.RELEASE) {
            return
        }
        val velocity = FootballDashPolicy.velocity(
            current = player.velocity,
            input = claim.input,
            horizontalImpulse = release.impulse,
            maxHorizontalSpeed = current.maxHorizontalSpeed
        )
        when (velocity.result) {
            FootballDashVelocityResult.SPEED_CAP -> {
                feedback(player, expectedGeneration, "dash_speed_cap"); return
            }
            FootballDashVelocityResult.NO_CHANGE -> {
                feedback(player, expectedGeneration, "dash_invalid_state"); return
            }
            FootballDashVelocityResult.SUCCESS -> Unit
        }
        // Returns false instead of setting velocity if a start or stop happened while the velocity
        // was being computed.
        val applied = synchronized(lifecycleLock) {
            if (!isCurrent(expectedGeneration)) return@synchronized false
            player.velocity = velocity.velocity
            true
        }
        if (applied) {
            playSuccessFeedback(player, current, expectedGeneration)
        }
    }

    /**
     * The action-bar message is sent only while the generation that produced it is still current.
     */
    private fun feedback(player: Player, expectedGeneration: Long, key: String, vararg replacements: Pair<String, String>) {
        synchronized(lifecycleLock) {
            if (isCurrent(expectedGeneration)) {
                module.submitFootballActionBarTransient(player.uniqueId, key, *replacements)
            }
        }
    }

    private fun playSuccessFeedback(player: Player, settings: FootballDashSettings, expectedGeneration: Long) {
        synchronized(lifecycleLock) {
            if (!isCurrent(expectedGeneration)) return
            // A sound that does not resolve, or a playSound that throws, skips the sound without
            // stopping the particles.
            resolveSound(settings.sound)?.let { sound ->
                runCatching {
                    player.playSound(player.location, sound, SoundCategory.PLAYERS, settings.soundVolume, settings.soundPitch)
                }
            }
            if (settings.particleCount > 0) {
                // Dust spawns 0.1 blocks above the player's position, spread 0.25 horizontally and
                // 0.05 vertically.
                val feet = player.location.clone().add(0.0, 0.1, 0.0)
                runCatching {
                    player.world.spawnParticle(
                        Particle.DUST,
                        feet,
                        settings.particleCount,
                        0.25,
                        0.05,
                        0.25,
                        0.01,
                        Particle.DustOptions(
                            module.dashParticleColor(player.uniqueId, FootballLocation.from(player.location)),
                            1.0f
                        )
                    )
                }
            }
        }
    }

    // Tries the registry key first, then the legacy enum constant name.
    private fun resolveSound(raw: String): Sound? =
        runCatching { NamespacedKey.fromString(raw.lowercase()) }.getOrNull()?.let(Registry.SOUNDS::get) ?: runCatching {
            // Uppercased so that names written in lower case in the config can still match enum
            // constants.
            Sound.valueOf(raw.uppercase())
        }.getOrNull()

    /**
     * Both conditions must hold: running rules out work after stop, and the generation match rules
     * out work from before a restart.
     */
    private fun isCurrent(expectedGeneration: Long): Boolean =
        running && generation.get() == expectedGeneration
}
