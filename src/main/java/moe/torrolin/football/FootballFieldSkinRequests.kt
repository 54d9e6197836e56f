/*
 * Tracks at most one live skin-check ticket per field, under the instance lock. claim issues a
 * ticket with a fresh generation and replaces any earlier one for that field. accepts, withCurrent
 * and complete compare a ticket with the stored one, so superseded tickets are rejected, and
 * complete removes only a matching ticket.
 */
package moe.torrolin.football

import java.util.UUID

/**
 * 发起皮肤校验时立即占用世代号；被新请求、invalidate 或 clear 取代的旧请求不再被接受。
 */
internal class FootballFieldSkinRequests {
    private var generation = 0L
    private val current = linkedMapOf<FootballFieldId, FootballFieldSkinRequest>()

    /**
     * The generation counter is shared by all fields, so claiming again for the same field and
     * creator still yields an unequal ticket.
     */
    @Synchronized
    fun claim(
        fieldId: FootballFieldId,
        creatorId: UUID,
    ): FootballFieldSkinRequest =
        FootballFieldSkinRequest(
            fieldId = fieldId,
            creatorId = creatorId,
            generation = ++generation,
        ).also { request ->
            current[fieldId] = request
        }

    @Synchronized
    fun accepts(request: FootballFieldSkinRequest): Boolean =
        current[request.fieldId] == request

    @Synchronized
    fun complete(request: FootballFieldSkinRequest): Boolean =
        if (current[request.fieldId] == request) {
            // Removing the ticket here means a second complete with the same ticket returns false.
            current.remove(request.fieldId)
            true
        } else {
            false
        }

    /**
     * action 在同一把锁内执行，不会与 clear/invalidate 交错。
     */
    @Synchronized
    fun <T> withCurrent(
        request: FootballFieldSkinRequest,
        action: () -> T,
    ): T? =
        if (current[request.fieldId] == request) {
            action()
        } else {
            null
        }

    @Synchronized
    fun invalidate(fieldId: FootballFieldId) {
        ++generation
        current.remove(fieldId)
    }

    @Synchronized
    fun clear() {
        ++generation
        current.clear()
    }

    @Synchronized
    fun size(): Int = current.size
}
