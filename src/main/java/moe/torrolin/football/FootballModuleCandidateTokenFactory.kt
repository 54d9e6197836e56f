/*
 * Function object that creates a fresh zero-valued AtomicLong for any field id.
 */
package moe.torrolin.football

import java.util.concurrent.atomic.AtomicLong

private object FootballModuleCandidateTokenFactory : (FootballFieldId) -> AtomicLong {
    override fun invoke(id: FootballFieldId): AtomicLong = AtomicLong()
}
