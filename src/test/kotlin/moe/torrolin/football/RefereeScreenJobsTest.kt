package moe.torrolin.football

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.event.inventory.ClickType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinInventory
import standin.StandinPlayer
import standin.StandinServer

/**
 * Jobs of the referee tool and match screen, driven as a referee does: the command, the tool,
 * screen clicks and chat answers.
 */
class RefereeScreenJobsTest {
    private val config = mapOf("match.countdown-seconds" to 1)

    private fun TestHost.useTool(name: String) {
        val inventory = server.player(name).inventory
        server.slot(name, (0..35).first { inventory.getItem(it)?.type == Material.CLOCK })
        server.click(name, false, null)
    }

    /** The name shown on [slot] of the open screen, without colours. */
    private fun TestHost.shown(name: String, slot: Int): String? =
        server.player(name).openView()?.topInventory?.getItem(slot)?.itemMeta?.displayName()
            ?.let { StandinServer.plain(it).replace(Regex("§."), "") }

    /** Clicks [slot] of the open screen; field announcements reach the players a tick later. */
    private fun TestHost.press(name: String, slot: Int, click: ClickType = ClickType.LEFT) {
        server.inventoryClick(name, slot, click)
        tick()
    }

    /** Clicks an input slot, which closes the screen, and types [text], applied on the referee's thread. */
    private fun TestHost.answer(name: String, slot: Int, text: String) {
        press(name, slot)
        assertNull(server.player(name).openView())
        server.chat(name, text)
        tick(2)
    }

    private fun StandinPlayer.take(): String = received().joinToString("\n").also { clearReceived() }

    /** Asserts [player] was told [text] since the last check. */
    private fun saw(player: StandinPlayer, text: String) = player.take().let { assertTrue(text in it, it) }

    @Test
    fun `the referee command gives the tool, which opens the screen of the field stood in`(): Unit = TestHost(config).use { host ->
        val ref = host.join("Ref")
        val fan = host.join("Fan", op = false)
        host.createField("Ref", "pitch")
        ref.closeInventory() // the field's own screen, opened after its creation
        host.cmd("Fan", "football referee")
        saw(fan, "You do not have permission.")
        assertFalse((0..35).any { fan.inventory.getItem(it)?.type == Material.CLOCK })
        host.cmd("Ref", "football referee")
        saw(ref, "You received the referee tool.")
        host.server.teleport("Ref", Location(ref.world, 100.5, 64.0, 100.5))
        host.useTool("Ref")
        saw(ref, "You are not inside a football field.")
        assertNull(ref.openView())
        host.server.teleport("Ref", Location(ref.world, 20.5, 64.0, 5.5))
        host.useTool("Ref")
        assertEquals("Match pitch", StandinServer.plain((ref.openView()!!.topInventory as StandinInventory).title()))
        assertEquals("Prepare a match", host.shown("Ref", 13))
    }

    @Test
    fun `a referee runs a match from the screen and refused input changes nothing`(): Unit = TestHost(config).use { host ->
        val ref = host.join("Ref")
        val fan = host.join("Fan", op = false)
        val away = host.join("Away", op = false)
        host.createField("Ref", "pitch")
        host.server.teleport("Fan", Location(fan.world, 10.5, 64.0, 15.5))
        host.server.teleport("Away", Location(away.world, 100.5, 64.0, 100.5))
        host.cmd("Ref", "football referee")
        host.useTool("Ref")
        host.press("Ref", 13)
        saw(fan, "Referee Ref is preparing a match: Red vs Blue.")
        host.answer("Ref", 11, "A".repeat(17))
        saw(ref, "Invalid name: 1 to 16 characters")
        assertEquals("Red team: Red", host.shown("Ref", 11))
        host.answer("Ref", 11, "Lions")
        host.answer("Ref", 15, "Tigers")
        host.answer("Ref", 12, "59")
        saw(ref, "Invalid duration: whole seconds from 60 to 10800.")
        assertEquals("Duration: 10:00", host.shown("Ref", 12))
        host.answer("Ref", 12, "90")
        assertEquals(listOf("Red team: Lions", "Duration: 01:30", "Blue team: Tigers"), listOf(11, 12, 15).map { host.shown("Ref", it) })

        // The module's own rounds run on ticks 1, 6, 11...: the one after this click supersedes Start's.
        while (host.server.currentTick() % 5 != 0L) host.tick()
        host.press("Ref", 13)
        host.tick(4)
        saw(fan, "Match started: Lions vs Tigers")
        Thread.sleep(1_100)
        host.tick(40)
        // The screen was made while counting down, so the first click only shows the running match.
        assertNull(host.shown("Ref", 13))
        host.press("Ref", 13)
        assertEquals("Pause", host.shown("Ref", 13))
        assertFalse("paused" in fan.take())
        host.press("Ref", 13)
        saw(fan, "The match was paused by referee Ref.")
        host.press("Ref", 13)
        saw(fan, "The match was resumed by referee Ref.")
        host.answer("Ref", 14, "60")
        saw(fan, "Referee Ref added 01:00.")
        listOf(21, 23).forEach { host.press("Ref", it); host.press("Ref", it, ClickType.RIGHT) }
        assertEquals(4, fan.take().lines().count { "Score adjusted for" in it })
        assertEquals(listOf("Lions: 0", "Tigers: 0"), listOf(21, 23).map { host.shown("Ref", it) })

        host.answer("Ref", 40, "Halt\u0007")
        saw(ref, "Invalid message: 1 to 80 characters")
        assertFalse("Halt" in fan.take())
        host.answer("Ref", 40, "Last minute")
        val seen = fan.take()
        assertTrue("title: Last minute | Referee" in seen && "[Referee] Ref: Last minute" in seen, seen)
        assertFalse("Last minute" in away.take())

        host.press("Ref", 22)
        saw(ref, "Shift + left-click to end the match.")
        host.press("Ref", 22, ClickType.SHIFT_LEFT)
        host.tick()
        assertEquals("Prepare a match", host.shown("Ref", 13))
        ref.clearReceived()
        host.press("Ref", 20)
        assertNull(ref.openView())
        ref.take().let { assertTrue("==== Match report ====" in it && "Lions +1 · Ref" in it, it) }
        host.useTool("Ref")
        host.press("Ref", 49)
        assertNull(ref.openView())
    }

    @Test
    fun `a screen or prompt made for an older match refreshes instead of acting`(): Unit = TestHost(config).use { host ->
        val a = host.join("A")
        val b = host.join("B")
        host.createField("A", "pitch")
        listOf("A", "B").forEach { host.cmd(it, "football referee"); host.useTool(it) }
        host.press("A", 13)
        b.clearReceived()
        // B's screen still offers Prepare; the click shows A's match instead of preparing another.
        host.press("B", 13)
        assertEquals("Start", host.shown("B", 13))
        assertFalse(b.take().lines().any { it.startsWith("chat:") })

        host.press("B", 11)
        host.press("A", 22, ClickType.SHIFT_LEFT)
        host.press("A", 13)
        // B's answer was asked for the cancelled match, so the new one keeps its name.
        host.server.chat("B", "Lions")
        host.tick(2)
        assertEquals("Red team: Red", host.shown("B", 11))

        host.press("A", 22, ClickType.SHIFT_LEFT)
        host.press("A", 13)
        b.clearReceived()
        host.press("B", 22, ClickType.SHIFT_LEFT)
        assertEquals("Start", host.shown("B", 13))
        assertFalse("cancelled" in b.take())
    }
}
