/*
 * Runs whole matches through the plug-in on a test server. The Match fixture creates a field,
 * joins a referee and two players on opposite halves, and drives the referee screen with clicks
 * and chat answers. The service's clock is swapped for a counter, so match time moves only when
 * step adds milliseconds and then runs 40 ticks. Each test reads boss bars, titles, sounds and
 * chat to see what the players were shown.
 */
package moe.torrolin.football

import java.util.concurrent.atomic.AtomicLong
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.event.inventory.ClickType
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinInteraction
import standin.StandinPlayer
import standin.StandinServer.plain

/**
 * Matches on field "pitch" run by Ref through the referee screen, with Alice on the red half and
 * Bob on the blue half. The match clock stands still and moves only by [Match.step].
 */
class MatchJobsTest {
    private class Match(extra: Map<String, Any> = emptyMap()) : AutoCloseable {
        /**
         * Short timings keep the tests fast: a 1 second countdown, a 10 second decision window and
         * a 30 second status broadcast. There is no kick cooldown and no direction dispersion, so
         * kicks fly straight. Entries in extra override these values.
         */
        val host = TestHost(
            mapOf(
                "match.countdown-seconds" to 1, "match.decision-seconds" to 10,
                "match.min-duration-seconds" to 10, "match.status-broadcast-seconds" to 30, "match.max-added-seconds" to 60,
                "match.max-total-added-seconds" to 60, "shoot.player-cooldown-ticks" to 0,
                "shoot.direction-dispersion.enabled" to false, "goal.reset-delay-ticks" to 5, "recovery.total-area-outside-ticks" to 1,
            ) + extra,
        )
        val server = host.server
        /**
         * Starts at wall-clock milliseconds; afterwards only step moves it.
         */
        private val clock = AtomicLong(System.nanoTime() / 1_000_000)
        /**
         * Ref, an operator, creates "pitch" before anyone else joins.
         */
        val ref = host.join("Ref").also { host.createField("Ref", "pitch") }
        /**
         * Alice at x 10.5 stands on the red half and Bob at 30.5 on the blue half, either side of
         * the spawn at x 20.5.
         */
        val alice = join("Alice", 10.5)
        val bob = join("Bob", 30.5)

        init {
            // The service reads the monotonic clock it was given; here that is the test's clock.
            val module = field(YuiFootballPlugin::class.java, "module").get(host.plugin)
            val service = field(FootballModule::class.java, "matchService").get(module)
            field(FootballMatchService::class.java, "clock").set(service, { clock.get() } as () -> Long)
            // The command hands Ref the referee tool. Hotbar slot 1 is then selected, so open's
            // right-click in the air is made with the item in that slot.
            host.cmd("Ref", "football referee")
            server.slot("Ref", 1)
        }

        private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

        /**
         * Players join as non-operators and are placed at height 64, at z 15.5 unless another z is
         * given.
         */
        fun join(name: String, x: Double, z: Double = 15.5) = host.join(name, op = false).also { walk(name, x, z) }

        fun walk(name: String, x: Double, z: Double = 15.5, yaw: Float = 0f) =
            server.teleport(name, Location(server.world("world"), x, 64.0, z, yaw, 0f))

        /** Moves the match clock on, then lets one period of the match timer run. */
        fun step(ms: Long) {
            // The clock moves before the ticks, so the timer's 40-tick period sees the whole
            // elapsed span at once.
            clock.addAndGet(ms)
            host.tick(40)
        }

        /**
         * Right-clicking the air with the tool opens the screen of the field that Ref stands in.
         */
        fun open() = server.click("Ref", false, null)

        fun click(slot: Int, type: ClickType = ClickType.LEFT) {
            open()
            server.inventoryClick("Ref", slot, type)
            host.tick(4)
        }

        fun answer(slot: Int, text: String) {
            click(slot)
            server.chat("Ref", text)
            host.tick(2)
        }

        /**
         * Display name of the item in a slot of Ref's open screen, or null for an empty slot.
         */
        fun item(slot: Int) = ref.openView().topInventory.getItem(slot)?.let { plain(it.itemMeta.displayName()!!) }

        /** Prepares and starts a match, then lets the 1 second countdown run out. */
        fun kickoff() {
            click(FootballMatchGui.SLOT_PRIMARY)
            click(FootballMatchGui.SLOT_PRIMARY)
            step(1_000)
        }

        fun ball() = server.entities().first { it is StandinInteraction }

        /** [name] kicks the ball from just behind it, toward the blue goal or else toward the side line, and it flies. */
        fun kick(name: String, toGoal: Boolean = true, ticks: Int = 30) {
            val at = ball().location
            if (toGoal) walk(name, at.x - 1, at.z, -90f) else walk(name, at.x, at.z - 1, 0f)
            server.hit(name, ball())
            host.tick(ticks)
        }

        fun bar(player: StandinPlayer) = player.bossBars().joinToString { plain(it.name()) }

        /**
         * Keeps only the lines received as chat, without their "chat: " marker.
         */
        fun chat(player: StandinPlayer) = player.received().filter { it.startsWith("chat: ") }.map { it.removePrefix("chat: ") }

        override fun close() = host.close()
    }

    @Test
    fun `preparing lists each half's ready players every period, and each sees their team`() {
        Match().use { m ->
            m.click(FootballMatchGui.SLOT_PRIMARY)
            m.host.tick(40)
            assertEquals("Ready: Red Alice  |  Blue Bob", m.bar(m.alice))
            assertTrue(plain(m.alice.actionBars().last()).endsWith("You are on team Red"))
            assertTrue(plain(m.bob.actionBars().last()).endsWith("You are on team Blue"))
            assertTrue(plain(m.ref.actionBars().last()).endsWith("Stand on one half of the field to join a team"))
            // At x 15.5 Bob stands on the red half, so he joins Alice and the blue side shows "-".
            m.walk("Bob", 15.5)
            m.host.tick(40)
            assertEquals("Ready: Red Alice\u3001Bob  |  Blue -", m.bar(m.ref))
        }
    }

    @Test
    fun `start is announced, counts down 3-2-1 with rising pitch on a locked ball, kicks off from the spawn and reports the status`() {
        Match(mapOf("match.countdown-seconds" to 3)).use { m ->
            m.click(FootballMatchGui.SLOT_PRIMARY)
            m.walk("Alice", 20.5, 14.5)
            // Using the ball while the match is only prepared still moves it, here past z 20.
            m.server.use("Alice", m.ball())
            m.host.tick(40)
            assertTrue(m.ball().location.z > 20.0)
            m.alice.clearReceived()
            m.click(FootballMatchGui.SLOT_PRIMARY)
            m.host.tick(5)
            // Counting down, the ball refuses kicks and holds.
            val kicks = { m.server.world("world").sounds().count { "attack.strong" in it } }
            val before = kicks()
            m.kick("Alice", ticks = 2)
            m.server.hold("Alice", Material.BRUSH)
            m.server.use("Alice", m.ball())
            m.host.tick(2)
            assertEquals(before, kicks())
            assertTrue("You cannot hold the ball now" in m.alice.received().joinToString())
            repeat(3) { m.step(1_000) }
            assertEquals(listOf("Match starting", "3", "2", "1", "Go!"), m.alice.titles().map { plain(it.title()) })
            // The pitch rises 0.9, 1.1, 1.3 through the count, and Go plays at 1.2.
            assertArrayEquals(floatArrayOf(0.9f, 1.1f, 1.3f, 1.2f), m.alice.pitches().toFloatArray(), 1e-4f)
            // Kick-off puts the ball back at the spawn, although Alice moved it.
            assertEquals(20.5 to 15.5, m.ball().location.let { it.x to it.z })
            assertEquals("Red 0  vs  0 Blue · 10:00", m.bar(m.alice))
            m.alice.clearReceived()
            // Nothing is broadcast at 29 seconds; the 30 second status arrives with the next step
            // and shows 09:30 left.
            m.step(29_000)
            assertEquals(emptyList<String>(), m.chat(m.alice))
            m.step(1_000)
            assertEquals(listOf("---- Match status ----", "Red  0  -  0  Blue", "Time left: 09:30"), m.chat(m.alice).take(3))
        }
    }

    @Test
    fun `goals count by scorer, own goals for the other side, outs by player, none while paused`() {
        Match().use { m ->
            m.kickoff()
            // Alice (red) scores into the blue goal, then Bob (blue) kicks there too, which is an
            // own goal counted for red.
            m.kick("Alice")
            m.kick("Bob")
            assertEquals("Red 2  vs  0 Blue · 10:00", m.bar(m.alice))
            // Kicked toward the side line, the ball goes out off Alice; the 45 ticks let it finish
            // its flight.
            m.kick("Alice", toGoal = false, ticks = 45)
            m.alice.clearReceived()
            // Only 2 ticks pass before the pause, so this ball crosses while the match is paused.
            // The goal is announced, but the score stays at 2 and the report lists one goal for
            // Alice.
            m.kick("Alice", ticks = 2)
            m.click(FootballMatchGui.SLOT_PRIMARY)
            m.host.tick(30)
            assertTrue("[YuiFootball] Goal for Red! Scorer: Alice" in m.chat(m.alice))
            assertEquals("Red 2  vs  0 Blue · paused 10:00", m.bar(m.alice))
            m.alice.clearReceived()
            m.click(FootballMatchGui.SLOT_END, ClickType.SHIFT_LEFT)
            val report = m.chat(m.alice)
            assertEquals(listOf("Goals for Red:", "  Alice ×1", "  Bob ×1 (own goal)", "Outs by Red:", "  Alice ×1"), report.subList(4, 9))
        }
    }

    @Test
    fun `time up waits for the decision, then ends with the result for the players on the field`() {
        Match().use { m ->
            val dave = m.join("Dave", 60.5, 60.5)
            m.click(FootballMatchGui.SLOT_PRIMARY)
            m.answer(FootballMatchGui.SLOT_DURATION, "10")
            m.click(FootballMatchGui.SLOT_PRIMARY)
            // This is 1 second of countdown and 10 seconds of play to time up. The next 9 seconds
            // fall inside the 10 second decision window, leaving 1 second.
            m.step(1_000)
            m.step(10_000)
            m.step(9_000)
            assertEquals("Red 0  vs  0 Blue · decision in 1s", m.bar(m.alice))
            m.alice.clearReceived()
            m.step(1_000)
            assertEquals("Full time", plain(m.alice.titles().single().title()))
            val report = m.chat(m.alice)
            assertEquals(listOf("==== Match report ====", "Red  0  -  0  Blue", "Played 00:10 of 00:10 (regulation 00:10, added 00:00)", "Draw"), report.take(4))
            // The boss bar is gone once the match has ended.
            assertEquals("", m.bar(m.alice))
            // Dave, who stands off the field, gets no report.
            assertTrue(m.chat(dave).none { "report" in it })
            m.ref.clearReceived()
            m.click(FootballMatchGui.SLOT_REPORT)
            // The report slot shows Ref the same report again.
            assertEquals(report, m.chat(m.ref))
        }
    }

    @Test
    fun `disabling, reloading or deleting the field clears its match without a result`() {
        Match().use { m ->
            m.kickoff()
            m.host.cmd("Ref", "football disable pitch")
            m.host.tick(2)
            assertEquals("", m.bar(m.alice))
            m.host.cmd("Ref", "football enable pitch")
            m.open()
            // After disable, the screen offers a new match and has no report slot, so the cleared
            // match left no result.
            assertEquals("Prepare a match" to null, m.item(FootballMatchGui.SLOT_PRIMARY) to m.item(FootballMatchGui.SLOT_REPORT))
            m.kickoff()
            m.host.cmd("Ref", "football reload")
            m.host.tick(2)
            assertEquals("", m.bar(m.alice))
            m.open()
            assertEquals("Prepare a match" to null, m.item(FootballMatchGui.SLOT_PRIMARY) to m.item(FootballMatchGui.SLOT_REPORT))
            m.kickoff()
            m.host.cmd("Ref", "football delete pitch")
            m.host.cmd("Ref", "football delete pitch confirm")
            m.host.tick(2)
            assertEquals("", m.bar(m.alice))
            assertTrue(m.chat(m.alice).none { "report" in it || "Full time" in it })
        }
    }
}
