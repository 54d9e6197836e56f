/*
 * Drives a TestHost server through the ball's spawn, kick, hold, push and goal jobs, and checks
 * entities, positions, sounds and chat afterwards. Each test builds its host through pitch, which
 * joins Alex and creates field "pitch" with optional config overrides, and closes it with use.
 * Player actions go through the server's teleport, hit, use and click calls. host.tick advances
 * time so the scheduled jobs run before anything is read. said clears a player's received messages
 * first, so the chat it returns holds only what the action produced.
 */
package moe.torrolin.football

import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.util.Vector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinInteraction
import standin.StandinItemDisplay

/** The ball's spawn, kick, hold, touch and goal jobs, on field "pitch" of [TestHost.createField]: the ball spawns at (20.5, 64.4, 15.5). */
class BallJobsTest {
    /**
     * Tests compare against this exact vector, so a change to where a new field puts its ball must
     * update it.
     */
    private val spawn = Vector(20.5, 64.4, 15.5)

    /**
     * Each pair becomes a config override. Alex joins before createField, which takes his name.
     */
    private fun pitch(vararg config: Pair<String, Any>) = TestHost(config.toMap()).also {
        it.join("Alex")
        it.createField("Alex", "pitch")
    }

    /**
     * Each item display in the server is counted as a ball.
     */
    private fun TestHost.balls() = server.entities().filterIsInstance<StandinItemDisplay>()
    /**
     * single fails on zero or several item displays, so this only reads a field with exactly one
     * ball out.
     */
    private fun TestHost.ball(): Vector = balls().single().location.let { Vector(it.x, it.y, it.z) }
    /**
     * single fails once a second interaction exists; the hold test uses last() after testball for
     * that reason.
     */
    private fun TestHost.hitbox() = server.entities().filterIsInstance<StandinInteraction>().single()

    /** Moves the player: a walk up to 10 blocks away, else a teleport. */
    private fun TestHost.at(name: String, x: Double, z: Double, yaw: Float = -90f, pitch: Float = 0f, world: String = "world") =
        server.teleport(name, Location(server.world(world), x, 64.0, z, yaw, pitch))

    /**
     * tick(6) lets delayed message jobs run before the chat is read.
     */
    private fun TestHost.said(name: String, action: () -> Unit): String {
        server.player(name).clearReceived()
        action()
        tick(6)
        return chat(server.player(name))
    }

    /**
     * The status text read here carries the "Ball:" and "Controller:" lines the tests match.
     */
    private fun TestHost.info() = said("Alex") { cmd("Alex", "football info pitch") }

    /**
     * Horizontal distance only; (21.5, 70.0, 15.5) against spawn gives 1.0.
     */
    private fun flat(a: Vector, b: Vector) = Vector(a.x - b.x, 0.0, a.z - b.z).length()

    /**
     * Each toggle is followed by tick(2) so the spawn or removal job has run before the check.
     */
    @Test
    fun `an enabled field has its ball at the spawn, a disabled one none, and a moved spawn moves it`() = pitch().use { host ->
        assertEquals(spawn, host.ball())
        assertTrue("Ball: in play\nchat: Controller: nobody" in host.info())
        host.cmd("Alex", "football disable pitch")
        host.tick(2)
        assertEquals(emptyList<Any>(), host.balls())
        assertTrue("Ball: disabled" in host.info())
        host.cmd("Alex", "football enable pitch")
        host.tick(2)
        assertEquals(spawn, host.ball())
        host.cmd("Alex", "football reload")
        host.tick(2)
        assertEquals(spawn, host.ball())
        // setball takes the player's x and z, and the ball keeps the 0.4 above the 64.0 foot
        // level: (10.5, 64.4, 10.5).
        host.at("Alex", 10.5, 10.5)
        host.cmd("Alex", "football setball pitch")
        host.tick(2)
        assertEquals(Vector(10.5, 64.4, 10.5), host.ball())
        // Restarting the plugin brings the ball back at the moved spawn, not the first one.
        host.plugin.onDisable()
        host.tick()
        assertEquals(emptyList<Any>(), host.balls())
        host.plugin.onEnable()
        host.tick(2)
        assertEquals(Vector(10.5, 64.4, 10.5), host.ball())
    }

    /**
     * Cooldown 0 lets the repeated kicks below go through without a refusal.
     */
    @Test
    fun `hits, uses and aimed clicks kick once each, and the ball flies, bounces, rolls and rests`() =
        pitch("shoot.player-cooldown-ticks" to 0).use { host ->
            val world = host.server.world("world")
            // A stick is held so the clicks act as kicks rather than the brush hold used in the
            // hold test.
            host.server.hold("Alex", Material.STICK)
            // Each kick starts at the spawn from 2 blocks behind the ball; (speed, rise) of its first tick.
            fun kick(aimed: Boolean = false, action: () -> Unit): Pair<Double, Double> {
                host.cmd("Alex", "football reset pitch")
                // Two blocks behind the ball with yaw -90, facing +x; pitch 31 aims down at the
                // ball for the clicks with no target entity.
                host.at("Alex", 18.5, 15.5, pitch = if (aimed) 31f else 0f)
                action()
                host.tick()
                return flat(host.ball(), spawn) to host.ball().y - spawn.y
            }
            val power = kick { host.server.hit("Alex", host.hitbox()) }
            assertTrue(power.first in 0.85..1.05 && power.second > 0.3, "$power")
            val pass = kick { host.server.use("Alex", host.hitbox()) }
            assertTrue(pass.first in 0.45..0.6 && pass.second < 0.1, "$pass")
            // A click with false matches the use's speed, one with true the hit's.
            assertEquals(pass.first, kick(aimed = true) { host.server.click("Alex", false, null) }.first, 0.05)
            assertEquals(power.first, kick(aimed = true) { host.server.click("Alex", true, null) }.first, 0.05)
            // The swing that goes with a hit is the same click.
            val once = kick(aimed = true) {
                host.server.hit("Alex", host.hitbox())
                host.server.click("Alex", true, null)
            }
            assertEquals(power.first, once.first, 0.05)
            // Five kicks ran, so five strong-attack sounds show the hit and its swing sounded once
            // together.
            assertEquals(5, world.sounds().count { it == "minecraft:entity.player.attack.strong" })

            (64..67).forEach { y -> (10..20).forEach { z -> host.server.setBlock("world", 30, y, z, Material.STONE) } }
            val path = (1..130).map { host.tick(); host.ball() }
            assertTrue(path.maxOf { it.y } > 65.5)
            // The ball stays short of the wall face and ends more than a block back from its
            // farthest x.
            assertTrue(path.maxOf { it.x } < 29.7 && path.last().x < path.maxOf { it.x } - 1, "bounced off the wall")
            // The first tick the ball rises again after being below 65.0 marks the ground bounce.
            val bounce = path.indices.drop(1).first { path[it].y > path[it - 1].y && path[it - 1].y < 65.0 }
            assertTrue(bounce < 40, "bounced off the ground")
            assertTrue(path.takeLast(10).all { it == path.last() } && path.last().y < 64.5, "came to rest on the ground")

            // After the roll the ball is far from Alex at x = 18.5, so the hit is refused.
            assertTrue("Too far from the ball" in host.said("Alex") { host.server.hit("Alex", host.hitbox()) })
        }

    @Test
    fun `a second kick within the player cooldown is refused with its message`() = pitch().use { host ->
        host.at("Alex", 18.5, 15.5)
        host.server.hit("Alex", host.hitbox())
        host.tick()
        // With the default cooldown, a hit one tick after the first is refused.
        assertTrue("Kick ready in" in host.said("Alex") { host.server.hit("Alex", host.hitbox()) })
    }

    @Test
    fun `the required item holds the ball, which follows until thrown, placed or dropped`() = pitch().use { host ->
        host.join("Bob")
        listOf("Alex", "Bob").forEach { host.server.hold(it, Material.BRUSH) }
        val hold = { name: String ->
            host.cmd(name, "football reset pitch")
            host.at(name, 19.5, 15.5)
            host.server.use(name, host.hitbox())
            host.tick(2)
        }
        host.at("Bob", 10.5, 15.5)
        // Bob at x = 10.5 is ten blocks from the ball.
        assertTrue("Too far to pick up the ball" in host.said("Bob") { host.server.use("Bob", host.hitbox()) })
        hold("Alex")
        // Held one block behind at x = 19.5, the ball sits 0.7 ahead and 2.2 above the feet.
        assertEquals(Vector(20.2, 66.2, 15.5), host.ball())
        host.at("Bob", 21.5, 15.5)
        assertTrue("Someone is holding the ball" in host.said("Bob") { host.server.use("Bob", host.hitbox()) })
        host.at("Alex", 15.5, 15.5)
        host.tick(4)
        // After Alex walks to x = 15.5 the ball keeps the same offset, 16.2.
        assertEquals(Vector(16.2, 66.2, 15.5), host.ball())
        host.server.click("Alex", true, null)
        host.tick(8)
        assertTrue(host.ball().x > 21.0 && host.ball().y > 67.0, "thrown forward and up")
        assertEquals(1, host.server.world("world").sounds().count { it == "minecraft:entity.player.attack.strong" })
        hold("Alex")
        // A false click places the ball: after 30 ticks it rests at the held x and z on the ground
        // at 64.4.
        host.server.click("Alex", false, null)
        host.tick(30)
        assertEquals(Vector(20.2, 64.4, 15.5), host.ball(), "placed: dropped where it was held")

        // Death, a spectator round trip, a change of world and leaving each end the hold and
        // return the ball to its spawn.
        listOf(
            { host.server.kill("Alex") },
            { host.server.gameMode("Alex", GameMode.SPECTATOR); host.server.gameMode("Alex", GameMode.SURVIVAL) },
            { host.at("Alex", 0.5, 0.5, world = "other") },
            { host.server.leave("Alex") },
        ).forEachIndexed { i, end ->
            hold("Alex")
            assertNotEquals(spawn, host.ball())
            end()
            host.tick(2)
            assertEquals(spawn, host.ball(), "ending $i")
        }
        hold("Bob")
        host.cmd("Bob", "football testball")
        host.tick(2)
        // The interaction created last is the test ball's.
        val test = host.server.entities().filterIsInstance<StandinInteraction>().last()
        assertTrue("You are already holding a ball" in host.said("Bob") { host.server.use("Bob", test) })
    }

    @Test
    fun `a walking player pushes the ball and a sneaking one stops it`() =
        pitch("shoot.player-cooldown-ticks" to 0).use { host ->
            host.at("Alex", 19.0, 15.5)
            host.tick()
            // A 0.9 step toward the ball pushes it past x = 20.7 within three ticks and makes Alex
            // its controller.
            host.at("Alex", 19.9, 15.5)
            host.tick(3)
            assertTrue(host.ball().x > 20.7, "pushed")
            assertTrue("Controller: Alex" in host.info())

            host.join("Bob")
            host.server.sneak("Bob", true)
            host.cmd("Alex", "football reset pitch")
            host.at("Bob", 21.0, 15.5)
            host.tick(3)
            // Sneaking Bob next to a resting ball takes no control.
            assertTrue("Controller: nobody" in host.info(), "a resting ball is not stopped")
            host.at("Bob", 26.5, 15.5)
            host.cmd("Alex", "football reset pitch")
            host.at("Alex", 18.5, 15.5)
            host.server.use("Alex", host.hitbox())
            val path = (1..40).map { host.tick(); host.ball() }
            val steps = path.zipWithNext { a, b -> b.x - a.x }.filter { it > 0.0 }
            // It rolled on at speed until it reached Bob, then lay still in front of him.
            assertTrue(steps.last() > 0.2 && path.last().x in 24.5..25.8 && path.takeLast(10).all { it == path.last() }, "$path")
            assertTrue("Controller: Bob" in host.info())
        }

    @Test
    fun `the ball entering the red goal scores for blue and returns to its spawn`() =
        pitch("goal.reset-delay-ticks" to 20).use { host ->
            host.at("Alex", 22.5, 15.5, yaw = 90f)
            val said = host.said("Alex") {
                host.server.hit("Alex", host.hitbox())
                host.tick(20)
            }
            // The goal's title, chat and sound all arrive within the 20 ticks before the reset
            // delay ends.
            assertTrue("title: GOAL for Blue! | Scored by Alex" in said, said)
            assertTrue("chat: [YuiFootball] Goal for Blue! Scorer: Alex" in said)
            assertTrue("sound: minecraft:entity.player.levelup" in said)
            assertTrue(host.ball().x < 4.5)
            assertTrue("FIREWORK" in host.server.world("world").particles())
            host.tick(20)
            // Another 20 ticks reach the configured reset delay, and the ball is back at its
            // spawn.
            assertEquals(spawn, host.ball())
        }
}
