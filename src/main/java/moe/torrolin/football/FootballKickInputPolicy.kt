/*
 * A left click is always a power shot. decide checks its cases in order: off-hand only cancels, no
 * split controls gives legacy hold, the required item with holding enabled holds, and anything
 * else passes.
 */
package moe.torrolin.football

import org.bukkit.Material

object FootballKickInputPolicy {
    fun leftClickAction(): FootballKickAction = FootballKickAction.POWER_SHOT

    fun decide(
        splitControlsEnabled: Boolean,
        holdingEnabled: Boolean,
        mainHand: Boolean,
        mainHandMaterial: Material,
        requiredItem: Material,
    ): FootballRightClickDecision = when {
        !mainHand -> FootballRightClickDecision.CANCEL_ONLY
        !splitControlsEnabled -> FootballRightClickDecision.LEGACY_HOLD
        holdingEnabled && mainHandMaterial == requiredItem -> FootballRightClickDecision.REQUIRED_ITEM_HOLD
        else -> FootballRightClickDecision.PASS
    }
}
