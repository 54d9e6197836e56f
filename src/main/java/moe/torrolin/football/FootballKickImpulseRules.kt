/*
 * Picks the impulse a kick applies and decides whether a kick really altered the ball's velocity.
 */
package moe.torrolin.football

import org.bukkit.util.Vector
import kotlin.math.abs

object FootballKickImpulseRules {
    fun resolve(settings: FootballShootSettings, action: FootballKickAction, hotbarSlot: Int): FootballShotImpulse {
        // Without split controls the action is ignored: slot 1 scales the base impulses by the
        // pass multipliers, and any other slot uses them unscaled.
        if (!settings.splitControlsEnabled) {
            return if (hotbarSlot == 1) FootballShotImpulse(
                settings.horizontalImpulse * settings.passHorizontalMultiplier,
                settings.verticalImpulse * settings.passVerticalMultiplier,
            ) else FootballShotImpulse(settings.horizontalImpulse, settings.verticalImpulse)
        }
        val profile = when (action) {
            FootballKickAction.PASS -> settings.pass
            FootballKickAction.POWER_SHOT -> settings.powerShot
        }
        // With split controls, the action picks the profile and the slot picks its level.
        val level = FootballKickLevelRules.select(hotbarSlot)
        return when (level) {
            FootballKickLevel.ONE -> profile.levelOne
            FootballKickLevel.TWO -> profile.levelTwo
        }
    }

    fun changed(before: Vector, after: Vector): Boolean {
        // A non-finite new velocity counts as unchanged, and otherwise any axis moving by more
        // than 1e-9 counts as a change.
        if (!after.x.isFinite() || !after.y.isFinite() || !after.z.isFinite()) return false
        return abs(after.x - before.x) > 1.0e-9 ||
            abs(after.y - before.y) > 1.0e-9 ||
            abs(after.z - before.z) > 1.0e-9
    }
}
