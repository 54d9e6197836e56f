/*
 * Checks how a field's ball is recovered and reset, using a TestHost built from a config map, with
 * players joined, the field "pitch" created and time advanced tick by tick. A ball that leaves
 * play is announced to its last controller and to players at the field, but not to a far-away
 * player, and then returns to spawn. A still ball away from spawn also returns, and the reset
 * command puts the ball back at once. Test balls are created, replaced, skinned, refused and
 * removed, and ticks or shots left over from before a reset do nothing. Assertions read the
 * location of the single ball display and the text players received.
 */
package moe.torrolin.football

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.inventory.meta.SkullMeta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinInteraction
import standin.StandinItemDisplay
import standin.StandinPlayer

/** The ball's out and recovery, reset and test ball jobs; then the reset branches. */
class BallRecoveryJobsTest {
    /**
     * Zero shot cooldown and no direction dispersion make each shot and pass land the same way
     * every run, which the equality check in the stale-generation test needs.
     */
    private val base = mapOf<String, Any>("shoot.player-cooldown-ticks" to 0, "shoot.direction-dispersion.enabled" to false)
    /**
     * Texture URL given to the player Skinny, later compared with the test ball's skull profile.
     */
    private val skin = "https://textures.minecraft.net/texture/abc"

    /**
     * Every item display entity on the server; the tests treat each one as a ball.
     */
    private fun TestHost.balls() = server.entities().filterIsInstance<StandinItemDisplay>()
    /**
     * single() fails the test if there is no ball or more than one.
     */
    private fun TestHost.at(): Location = balls().single().location
    /**
     * The only interaction entity, used as the target of the hits and uses that kick the ball.
     */
    private fun TestHost.hitbox() = server.entities().filterIsInstance<StandinInteraction>().single()
    /**
     * Always height 64 with pitch 0; yaw 0 faces +z, 90 faces -x and -90 faces +x.
     */
    private fun TestHost.go(name: String, x: Double, z: Double, yaw: Float = 0f) =
        server.teleport(name, Location(server.world("world"), x, 64.0, z, yaw, 0f))
    /**
     * Reads the plugin's private module field by reflection, so the test can call
     * ballControllerText.
     */
    private val TestHost.module
        get() = YuiFootballPlugin::class.java.getDeclaredField("module").apply { isAccessible = true }.get(plugin) as FootballModule
    /**
     * Clears what was read, so the next call sees only later messages.
     */
    private fun StandinPlayer.take(): String = received().joinToString("\n").also { clearReceived() }
    /**
     * Each !! fails the test when the item, the profile or the skin is absent.
     */
    private fun StandinItemDisplay.skin() = (item()!!.itemMeta as SkullMeta).ownerProfile!!.textures.skin.toString()

    /** Passes the ball from the spawn toward -x; it comes to rest near x 8 after 80 ticks. */
    private fun TestHost.pass(name: String, ticks: Int = 85) {
        go(name, 22.5, 15.5, 90f)
        server.hold(name, Material.STICK)
        server.use(name, hitbox())
        tick(ticks)
    }

    /**
     * Compares only x and z, within 0.01, and prints the location on failure; height is not
     * checked.
     */
    private fun assertAt(host: TestHost, x: Double, z: Double) {
        val at = host.at()
        assertEquals(x, at.x, 0.01, "$at")
        assertEquals(z, at.z, 0.01, "$at")
    }

    @Test
    fun `a ball out of play is announced and returns after the delay, as does a still ball away from its spawn`() {
        // The outcome is timed against these values: 20 still ticks and a 40 tick recovery delay.
        val config = base + mapOf("recovery.total-area-outside-ticks" to 1200, "recovery.still-ticks" to 20, "ball.recovery-delay-ticks" to 40)
        TestHost(config).use { host ->
            val alex = host.join("Alex")
            val bob = host.join("Bob")
            val away = host.join("Away")
            host.createField("Alex", "pitch")
            host.go("Bob", 5.5, 5.5)
            host.go("Away", 100.5, 100.5)
            // A power shot toward +z leaves the play area after about 14 ticks and rests far outside.
            host.go("Alex", 20.5, 13.5)
            host.server.hit("Alex", host.hitbox())
            host.tick(20)
            // The last controller is told even from outside the field.
            host.go("Alex", 60.5, 60.5)
            // From here on, only new messages count; Alex now stands far outside the field.
            listOf(alex, bob, away).forEach { it.clearReceived() }
            host.tick(85)
            // No announcement has come 105 ticks after the shot.
            assertFalse("went out" in bob.take())
            host.tick(30)
            // By 135 ticks, both the absent last controller and Bob on the field have been told.
            listOf(alex, bob).forEach { assertTrue("The ball went out. Last touch: Alex" in it.take()) }
            assertFalse("went out" in away.take())
            assertTrue(host.at().z > 40.0)
            host.tick(30)
            // By 165 ticks, the ball is back at spawn 20.5, 15.5.
            assertAt(host, 20.5, 15.5)

            host.pass("Bob")
            assertTrue(host.at().x < 9.0)
            host.tick(40)
            // The ball stopped near tick 80, so at tick 125 the 20 still ticks plus the 40 tick
            // delay have not yet run out.
            assertTrue(host.at().x < 9.0)
            host.tick(30)
            // By tick 155, more than 60 ticks after it stopped, the ball has returned.
            assertAt(host, 20.5, 15.5)
        }
    }

    @Test
    fun `reset returns the ball at once and names an unknown or disabled field`() {
        TestHost(base).use { host ->
            val alex = host.join("Alex")
            host.createField("Alex", "pitch")
            host.pass("Alex")
            alex.clearReceived()
            // A single tick is enough for the reset to take effect.
            host.cmd("Alex", "football reset pitch")
            host.tick()
            assertAt(host, 20.5, 15.5)
            assertTrue("Ball of field pitch reset." in alex.take())
            host.cmd("Alex", "football reset nope")
            assertTrue("Failed: field not found" in alex.take())
            host.cmd("Alex", "football disable pitch")
            host.cmd("Alex", "football reset pitch")
            assertTrue("Failed: the field is disabled" in alex.take())
        }
    }

    @Test
    fun `a test ball is created, replaced, skinned, refused where blocked and removed when idle`() {
        // The 40 tick timeout is the 2s in the creation message.
        TestHost(mapOf("test-ball.idle-timeout-ticks" to 40)).use { host ->
            val alex = host.join("Alex")
            host.join("Skinny", skin = skin)
            host.cmd("Alex", "football testball")
            host.tick(2)
            assertTrue("Test ball created. It disappears after 2s without play." in alex.take())
            // 1.5 blocks ahead of Alex (yaw 0 faces +z), resting on the ground.
            assertEquals(Location(host.server.world("world"), 0.5, 64.4, 2.0), host.at())
            // Dash input is claimed next to a test ball, even outside any field.
            assertTrue(host.server.swap("Alex", false, false, true, false).isCancelled)
            host.cmd("Alex", "football testball Skinny")
            host.tick(2)
            assertTrue("Your previous test ball was replaced." in alex.take())
            assertEquals(skin, host.balls().single().skin())
            host.cmd("Alex", "football testball Nobody")
            host.tick(2)
            assertTrue("No skin found for Nobody." in alex.take())
            // 60 idle ticks exceed the 40 tick timeout, so the ball is gone and the swap is no
            // longer claimed.
            host.tick(60)
            assertTrue(host.balls().isEmpty())
            assertFalse(host.server.swap("Alex", false, false, true, false).isCancelled)
            // Stone fills the block 1.5 ahead of Alex where the ball would go, so the next request
            // is refused.
            host.server.setBlock("world", 0, 64, 2, Material.STONE)
            host.cmd("Alex", "football testball")
            host.tick(2)
            assertTrue("There is no free space for a test ball here." in alex.take())
            assertTrue(host.balls().isEmpty())
        }
    }

    @Test
    fun `a stale generation's ticks and a shot queued before a reset do nothing`() {
        TestHost(base).use { host ->
            host.join("Alex")
            host.createField("Alex", "pitch")
            host.go("Alex", 22.5, 15.5, 90f)
            host.server.hold("Alex", Material.STICK)
            // Queued now, applied on the next tick: the reset in between makes it stale.
            host.server.use("Alex", host.hitbox())
            host.cmd("Alex", "football reset pitch")
            host.tick(5)
            // Neither a move, a controller nor a strong-hit sound shows that the queued use was
            // applied.
            assertAt(host, 20.5, 15.5)
            assertEquals("nobody", host.module.ballControllerText(FootballFieldId("pitch")))
            assertTrue(host.server.world("world").sounds().none { "attack.strong" in it })
            // The first run resets while the ball rests at spawn; the second resets while the ball
            // from the first kick is still rolling.
            val kickAfterReset = {
                host.cmd("Alex", "football reset pitch")
                host.server.use("Alex", host.hitbox())
                host.tick(40)
                host.at()
            }
            val rolled = kickAfterReset()
            // Now reset while the rolling ball's tick is pending: had that tick run too, the ball would roll twice as fast.
            assertEquals(rolled, kickAfterReset())
        }
    }

    @Test
    fun `a goal's pending reset does not undo a newer reset`() {
        TestHost(base).use { host ->
            val alex = host.join("Alex")
            host.createField("Alex", "pitch")
            // Yaw -90 faces +x, so the hit sends the ball from 18.5 past spawn toward the goal
            // that counts for Red.
            host.go("Alex", 18.5, 15.5, -90f)
            host.server.hit("Alex", host.hitbox())
            host.tick(30)
            assertTrue("GOAL for Red!" in alex.take())
            // The reset comes while the goal's own reset is still pending; the pass below must
            // still leave the ball under x 9.
            host.cmd("Alex", "football reset pitch")
            host.pass("Alex", 80)
            assertTrue(host.at().x < 9.0)
        }
    }
}
