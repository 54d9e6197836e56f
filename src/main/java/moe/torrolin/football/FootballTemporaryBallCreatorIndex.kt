/*
 * Maps each creator to at most one runtime id. Put replaces the old id and returns it, so the
 * caller sees what was displaced.
 */
package moe.torrolin.football

import java.util.UUID

/** Index of each creator's current temporary runtime. */
class FootballTemporaryBallCreatorIndex {
    private val runtimeByCreator = linkedMapOf<UUID, FootballFieldId>()

    fun current(creatorId: UUID): FootballFieldId? = runtimeByCreator[creatorId]

    fun put(creatorId: UUID, runtimeId: FootballFieldId): FootballFieldId? =
        runtimeByCreator.put(creatorId, runtimeId)

    /**
     * Removes the entry only when the stored id still matches, so removing an older runtime never
     * clears a newer one.
     */
    fun remove(creatorId: UUID, runtimeId: FootballFieldId): Boolean =
        runtimeByCreator.remove(creatorId, runtimeId)

    fun clear() {
        runtimeByCreator.clear()
    }

    fun size(): Int = runtimeByCreator.size
}
