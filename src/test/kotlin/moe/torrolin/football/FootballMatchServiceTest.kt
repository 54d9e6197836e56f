package moe.torrolin.football

import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FootballMatchServiceTest {
    private var now = 0L
    private val finished = mutableListOf<FootballMatchResult>()
    // Only the finished results are recorded; every other callback does nothing.
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FootballMatchListener::class.java)) { _, method, args ->
        if (method.name == "onMatchFinished") finished += args[0] as FootballMatchResult
        null
    } as FootballMatchListener
    private val service = FootballMatchService(FootballMatchSettings(defaultDurationSeconds = 60L, decisionSeconds = 10L), listener) { now }
    private val id = FootballFieldId("main")
    private val red = FootballController(UUID.randomUUID(), "Red", FootballTouchKind.SHOT)
    private val blue = FootballController(UUID.randomUUID(), "Blue", FootballTouchKind.BODY)
    private val guest = FootballController(UUID.randomUUID(), "Guest", FootballTouchKind.SHOT)

    // Red against Blue, kicked off after the 3 second countdown.
    private fun running(): Long {
        val generation = service.prepare(id, "R", "B")!!.generation
        val roster = FootballMatchRoster(listOf(FootballMatchPlayer(red.playerId, "Red")), listOf(FootballMatchPlayer(blue.playerId, "Blue")))
        service.start(id, generation, roster)
        now += 3_000L
        service.tick()
        return generation
    }

    private fun phase() = service.snapshot(id)?.phase

    @Test
    fun `a stale generation or the wrong phase changes nothing`() {
        val old = service.prepare(id, "R", "B")!!.generation
        assertNull(service.prepare(id, "X", "Y"))
        service.clear(id)
        val generation = service.prepare(id, "R", "B")!!.generation
        assertNotEquals(old, generation)
        assertNull(service.setDuration(id, old, 120L))
        assertNull(service.start(id, old, FootballMatchRoster()))
        assertNull(service.end(id, old))
        assertNull(service.pause(id, generation))
        assertNull(service.addTime(id, generation, 60L))
        assertNull(service.adjustScore(id, generation, FootballMatchSide.RED, 1, "ref"))
        assertFalse(service.recordGoal(id, generation, 1L, FootballScoringSide.RED, red))
        assertNotNull(service.start(id, generation, FootballMatchRoster()))
        assertNull(service.setDuration(id, generation, 120L))
        assertNull(service.resume(id, generation))
        assertEquals(FootballMatchPhase.COUNTDOWN to 60L, phase() to service.snapshot(id)!!.regulationSeconds)
    }

    @Test
    fun `goals count by roster side, own goals for the other side, each once and only while running`() {
        val generation = running()
        assertTrue(service.isOwnGoal(id, generation, FootballScoringSide.RED, blue))
        assertFalse(service.isOwnGoal(id, generation, FootballScoringSide.RED, red))
        assertFalse(service.isOwnGoal(id, generation, FootballScoringSide.RED, guest))
        assertTrue(service.recordGoal(id, generation, 1L, FootballScoringSide.RED, blue))
        assertFalse(service.recordGoal(id, generation, 1L, FootballScoringSide.RED, blue))
        assertTrue(service.recordGoal(id, generation, 2L, FootballScoringSide.RED, red))
        assertTrue(service.recordGoal(id, generation, 3L, FootballScoringSide.BLUE, guest))
        assertTrue(service.recordGoal(id, generation, 4L, FootballScoringSide.BLUE, null))
        service.pause(id, generation)
        assertFalse(service.isOwnGoal(id, generation, FootballScoringSide.RED, blue))
        assertFalse(service.recordGoal(id, generation, 6L, FootballScoringSide.RED, red))
        val result = service.end(id, generation)!!
        assertFalse(service.recordGoal(id, generation, 7L, FootballScoringSide.RED, red))
        assertEquals(2 to 2, result.redScore to result.blueScore)
        val stats = result.stats
        assertEquals(listOf(FootballMatchPlayerCount(blue.playerId, "Blue", 1)), stats.ownGoals)
        assertEquals(listOf(FootballMatchPlayerCount(red.playerId, "Red", 1)), stats.redGoals)
        assertEquals(listOf(FootballMatchPlayerCount(guest.playerId, "Guest", 1)), stats.blueOtherGoals)
        assertEquals(1, stats.unknownBlueGoals)
    }

    @Test
    fun `time up waits for the decision deadline, and added time resumes play`() {
        val generation = running()
        now += 60_000L
        service.tick()
        assertEquals(FootballMatchPhase.AWAITING_DECISION, phase())
        assertEquals(10L, service.snapshot(id)!!.decisionDisplaySeconds)
        assertNotNull(service.addTime(id, generation, 60L))
        now += 10_000L
        service.tick()
        assertEquals(FootballMatchPhase.RUNNING to 50L, phase() to service.snapshot(id)!!.remainingDisplaySeconds)
        now += 50_000L
        service.tick()
        now += 9_999L
        service.tick()
        assertEquals(FootballMatchPhase.AWAITING_DECISION, phase())
        assertTrue(finished.isEmpty())
        now += 1L
        service.tick()
        assertNull(phase())
        val result = finished.single()
        assertEquals(120L to 120L, result.playedSeconds to result.scheduledTotalSeconds)
        assertSame(result, service.result(id))
    }
}
