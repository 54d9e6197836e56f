/*
 * Maps a right-click decision to an action: cancel-only gives none, pass stays pass, and both hold
 * variants become HOLD.
 */
package moe.torrolin.football

internal fun FootballRightClickDecision.action(): FootballRightClickAction? =
    when (this) {
        FootballRightClickDecision.CANCEL_ONLY -> null
        FootballRightClickDecision.PASS -> FootballRightClickAction.PASS
        FootballRightClickDecision.REQUIRED_ITEM_HOLD,
        FootballRightClickDecision.LEGACY_HOLD,
        -> FootballRightClickAction.HOLD
    }
