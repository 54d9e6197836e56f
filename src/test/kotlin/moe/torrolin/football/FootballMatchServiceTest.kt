/*
 * Exercises the generation guard of FootballMatchService. prepare hands out a generation, and
 * every later call must pass the current one and fit the match phase; otherwise it returns null or
 * false and leaves the match as it was. The service runs on a clock fixed at 0 with a 60 second
 * default duration, so nothing moves on its own between calls.
 */
package moe.torrolin.football

import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FootballMatchServiceTest {
    // Every callback does nothing.
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FootballMatchListener::class.java)) { _, _, _ -> null } as FootballMatchListener
    private val service = FootballMatchService(FootballMatchSettings(defaultDurationSeconds = 60L), listener) { 0L }
    private val id = FootballFieldId("main")
    private val red = FootballController(UUID.randomUUID(), "Red", FootballTouchKind.SHOT)

    private fun phase() = service.snapshot(id)?.phase

    @Test
    fun `a stale generation or the wrong phase changes nothing`() {
        val old = service.prepare(id, "R", "B")!!.generation
        // A second prepare while a match is already prepared is refused.
        assertNull(service.prepare(id, "X", "Y"))
        service.clear(id)
        val generation = service.prepare(id, "R", "B")!!.generation
        assertNotEquals(old, generation)
        // After clear and a fresh prepare, the first generation is stale, even for setup calls.
        assertNull(service.setDuration(id, old, 120L))
        assertNull(service.start(id, old, FootballMatchRoster()))
        assertNull(service.end(id, old))
        // With the current generation but the match only prepared, the calls for a running match
        // are refused.
        assertNull(service.pause(id, generation))
        assertNull(service.addTime(id, generation, 60L))
        assertNull(service.adjustScore(id, generation, FootballMatchSide.RED, 1, "ref"))
        assertFalse(service.recordGoal(id, generation, 1L, FootballScoringSide.RED, red))
        assertNotNull(service.start(id, generation, FootballMatchRoster()))
        // Once the match has started, its duration is fixed, and resume is refused because nothing
        // is paused.
        assertNull(service.setDuration(id, generation, 120L))
        assertNull(service.resume(id, generation))
        // The refused setDuration left the 60 second default in place.
        assertEquals(FootballMatchPhase.COUNTDOWN to 60L, phase() to service.snapshot(id)!!.regulationSeconds)
    }
}
