package moe.torrolin.football

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.GameMode
import org.bukkit.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DashJobsTest {
    // Release after 2 ticks (100 ms), full charge after 4 ticks (200 ms) of the real clock.
    private fun host() = TestHost(
        config = mapOf(
            "player-abilities.dash.minimum-release-ticks" to 2,
            "player-abilities.dash.full-charge-ticks" to 4,
            "player-abilities.dash.require-ground" to true,
        ),
    )

    @Test
    fun `a swap press arms, a too early press does nothing and a later press dashes along the held keys`() {
        host().use { host ->
            val player = host.join("Alex")
            // Alex is seeded outside any field, then stands in the new field's active area with no charge.
            host.tick(3)
            host.createField("Alex", "pitch")
            player.clearReceived()
            Thread.sleep(250)
            // However late, the first press only arms; the next one comes too early.
            repeat(2) {
                assertTrue(host.server.swap("Alex", false, false, true, false).isCancelled)
                host.tick()
            }
            assertEquals(0.5, player.location.x)
            assertTrue(player.sounds().isEmpty())
            Thread.sleep(250)
            host.server.swap("Alex", false, false, true, false)
            host.tick()
            // Yaw 0 with the left key held dashes toward +x at the full 0.8 impulse; the tick then moves Alex.
            assertEquals(1.3, player.location.x, 1e-9)
            assertEquals(0.5, player.location.z, 1e-9)
            assertEquals(listOf("minecraft:entity.player.attack.sweep"), player.sounds())
            assertTrue("DUST" in host.server.world("world").particles())
        }
    }

    @Test
    fun `rejections reach the action bar and outside fields the swap is left to the game`() {
        host().use { host ->
            val player = host.join("Alex")
            host.createField("Alex", "pitch")
            host.server.gameMode("Alex", GameMode.SPECTATOR)
            player.clearReceived()
            assertTrue(host.server.swap("Alex", true, false, false, false).isCancelled)
            host.tick(10)
            assertTrue("actionbar: Ball: nobody | You cannot dash now" in player.received(), host.chat(player))
            host.server.gameMode("Alex", GameMode.SURVIVAL)
            host.server.teleport("Alex", Location(host.server.world("world"), 0.5, 66.0, 0.5))
            host.server.swap("Alex", true, false, false, false)
            host.tick(10)
            assertTrue("actionbar: Ball: nobody | Dash only on the ground" in player.received(), host.chat(player))
            host.server.teleport("Alex", Location(host.server.world("world"), 100.5, 64.0, 100.5))
            assertFalse(host.server.swap("Alex", true, false, false, false).isCancelled)
        }
    }

    @Test
    fun `a player in a field with a spawned ball sees the controller line and the dash charge`() {
        host().use { host ->
            val player = host.join("Alex")
            host.tick(3)
            host.createField("Alex", "pitch")
            player.clearReceived()
            host.tick(5)
            // Alex has not moved since the field was made, so no charge runs: the line comes from the ball.
            assertEquals(listOf("actionbar: Ball: nobody"), player.received())
            // Walking inside the field starts the charge; after 250 ms it is full.
            host.server.teleport("Alex", Location(host.server.world("world"), 5.5, 64.0, 5.5))
            Thread.sleep(250)
            host.tick(5)
            assertEquals("actionbar: Ball: nobody | Dash ||||||||||", player.received().last())
            // A full charge shows every segment gold.
            assertTrue(LegacyComponentSerializer.legacySection().serialize(player.actionBars().last()).endsWith("§6||||||||||"))
        }
    }
}
