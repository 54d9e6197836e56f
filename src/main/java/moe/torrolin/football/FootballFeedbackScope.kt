/*
 * Decides who gets a field's feedback. That is anyone inside the total area of an enabled field;
 * for out-of-play recovery, it also includes the field's current controller, even when outside.
 */
package moe.torrolin.football

import java.util.UUID

internal object FootballFeedbackScope {
    fun contains(field: FootballField, player: FootballLocation): Boolean = field.enabled && field.totalArea.contains(player)

    fun receivesRecovery(
        field: FootballField,
        player: FootballLocation,
        playerId: UUID,
        reason: FootballRecoveryReason,
        controller: FootballController?,
    ): Boolean = contains(field, player) ||
        (reason == FootballRecoveryReason.OUT_OF_PLAY && controller?.playerId == playerId)
}
