/*
 * Exercises field management end to end through TestHost, using commands sent with say and
 * selection-tool clicks sent with click, which take a left-or-right flag and block coordinates. It
 * covers building a field in six tool stages, stepping back, cancelling or losing a session, the
 * manual pos and set commands, info, enable, disable, delete and the field screen, timed effects,
 * block protection and ball skins. Results come from players' chat reduced to plain text and from
 * the received log, which also records boss bar entries. They also come from the field's YAML file
 * under fields in the data folder, which saved reloads on every call so it reflects the latest
 * write.
 */
package moe.torrolin.football

import java.io.File
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.event.block.BlockDamageEvent
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.potion.PotionEffectType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinInventory
import standin.StandinItemDisplay
import standin.StandinPlayer
import standin.StandinServer

class FieldJobsTest {
    /**
     * Only chat lines, as plain text, leaving out the boss bar entries that received() also holds.
     */
    private fun chat(player: StandinPlayer): List<String> = player.messages().map(StandinServer::plain)

    /**
     * Reads the file again on each call, so it reflects writes made after earlier calls.
     */
    private fun saved(host: TestHost, id: String) = YamlConfiguration.loadConfiguration(File(host.dataFolder, "fields/$id.yml"))

    /**
     * Each command runs in order, prefixed with "football".
     */
    private fun TestHost.say(name: String, vararg commands: String) = commands.forEach { cmd(name, "football $it") }

    /**
     * Always y 64 in the world named world.
     */
    private fun TestHost.at(x: Double, z: Double) = Location(server.world("world"), x, 64.0, z)

    /**
     * Prefix on plugin chat lines; the detail lines of info are sent without it.
     */
    private val p = "[YuiFootball]"

    /**
     * Sent on create and again when back returns to the first stage.
     */
    private val step1 = "$p Step 1: Total area - Left-click and right-click two corners of the whole field, then sneak + right-click to confirm."

    @Test
    fun `create starts a session with tool, boss bar and instruction, and refuses taken, bad or locked ids`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            // Alice owns main, so Bob's new id is accepted and his session gives him the tool, the
            // instruction and a boss bar at 0.00.
            host.createField("Alice", "main")
            val bob = host.join("Bob")
            host.say("Bob", "create second")
            host.server.flush()
            assertEquals(
                listOf(
                    "chat: $p Creating field second.",
                    "chat: $p You received the selection tool.",
                    "chat: $step1",
                    "bossbar: second - step 1/6: Total area (select the first corner) (0.00)",
                ),
                bob.received(),
            )
            assertEquals(Material.GOLDEN_HOE, bob.inventory.itemInMainHand.type)
            alice.clearReceived()
            // The three refusals, in order: the id exists, the id holds a character outside a-z,
            // 0-9, _ and -, and the id belongs to Bob's open session.
            host.say("Alice", "create main", "create Bad!", "create second")
            val refusals = listOf("Field main already exists.", "Invalid field id: Bad! (use a-z, 0-9, _ and -).", "Failed: someone else is creating that field")
            assertEquals(refusals.map { "$p $it" }, chat(alice))
        }
    }

    @Test
    fun `the tool builds a field stage by stage, naming wrong stages, and REVIEW saves it`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.say("Alice", "create main")
            // Stage 1 uses the corners 0,63,0 and 40,70,30, and a sneak + right-click confirms it.
            host.click("Alice", true, 0, 63, 0)
            host.click("Alice", false, 40, 70, 30)
            // Sneak + right click confirms.
            host.server.sneak("Alice", true)
            host.click("Alice", false, 40, 70, 30)
            host.server.sneak("Alice", false)
            // Play-area corners spanning y 64 to 66 are refused on confirm as too low; moving the
            // second corner to y 68 is accepted.
            host.click("Alice", true, 2, 64, 2)
            host.click("Alice", false, 38, 66, 28)
            alice.clearReceived()
            host.say("Alice", "confirm")
            host.click("Alice", false, 38, 68, 28)
            host.say("Alice", "confirm")
            // The next two stages each take a pair of corners at z 12 to 18, at x 2 to 3 and then
            // at x 37 to 38.
            listOf(intArrayOf(2, 3), intArrayOf(37, 38)).forEach { (x1, x2) ->
                host.click("Alice", true, x1, 64, 12)
                host.click("Alice", false, x2, 66, 18)
                host.say("Alice", "confirm")
            }
            // A right-click at 20,69,15 is refused because the ball cannot rest there; 20,63,15
            // puts the spawn at the block centre, 20.5, 64.4, 15.5.
            host.click("Alice", false, 20, 69, 15)
            host.click("Alice", false, 20, 63, 15)
            // The first confirm ends the spawn stage, and the second one, at REVIEW, saves the
            // field.
            host.say("Alice", "confirm", "confirm")
            host.tick(2)
            val wanted = listOf("Failed: the play area must be at least 4 blocks high", "Failed: the ball cannot rest on that block", "Ball spawn set to 20.5, 64.4, 15.5.", "Field main created.")
            // Only the failure, spawn and created lines are compared, in order.
            assertEquals(wanted.map { "$p $it" }, chat(alice).filter { "Failed" in it || "spawn set" in it || "created" in it })
            assertTrue("bossbar: Field main created (1.00)" in alice.received())
            host.tick(40)
            assertTrue("bossbar hidden: Field main created" in alice.received())
            // The saved file is enabled, and its play-area top is the accepted y 68.
            assertEquals(listOf(true, 68), saved(host, "main").let { listOf(it.getBoolean("enabled"), it.getInt("play-area.max.y")) })
            // Alice stands inside: the screen opened.
            assertEquals("Field main", StandinServer.plain((alice.openView()!!.topInventory as StandinInventory).title()))
        }
    }

    @Test
    fun `back and cancel, leaving and changing world end or step back the session`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.say("Alice", "create main")
            host.click("Alice", true, 0, 63, 0)
            host.click("Alice", false, 40, 70, 30)
            host.say("Alice", "confirm")
            alice.clearReceived()
            // After one confirm, back returns to stage 1 and repeats its instruction, then cancel
            // ends the session.
            host.say("Alice", "back", "cancel")
            host.tick(2)
            // With no session, both commands get the same reply.
            host.say("Alice", "cancel", "back")
            assertEquals(
                listOf(
                    "$p Back to Total area.",
                    step1,
                    "$p Field creation cancelled.",
                    "$p You are not creating a field.",
                    "$p You are not creating a field.",
                ),
                chat(alice),
            )
            host.say("Alice", "create main")
            alice.clearReceived()
            // Moving to another world hides the boss bar and cancels the session.
            host.server.teleport("Alice", Location(host.server.world("nether"), 0.5, 64.0, 0.5))
            host.tick(2)
            assertEquals(listOf("bossbar hidden: main - step 1/6: Total area (select the first corner)", "chat: $p Field creation cancelled."), alice.received())
            // Leaving drops Bob's session and frees its id.
            host.join("Bob")
            host.say("Bob", "create pitch")
            // Bob's departure ends his session, so Alice can then take the id pitch.
            host.server.leave("Bob")
            alice.clearReceived()
            host.say("Alice", "create pitch")
            assertEquals("$p Creating field pitch.", chat(alice).first())
        }
    }

    @Test
    fun `manual editing is refused during creation and names validation errors`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.createField("Alice", "main")
            host.say("Alice", "create other")
            alice.clearReceived()
            // Alice's open session for other blocks setfield and setball, until cancel ends it.
            host.say("Alice", "setfield main", "setball main", "cancel")
            host.tick(2)
            // settotal without points is refused; pos1 takes the block where Alice stands, 2,64,2,
            // and a right-click with the tool sets point 2.
            host.say("Alice", "settotal main")
            host.server.teleport("Alice", host.at(2.5, 2.5))
            host.say("Alice", "pos1")
            host.click("Alice", false, 38, 65, 28)
            // Play-area top 65 fails the height rule, while 69 is accepted.
            host.say("Alice", "setfield main")
            host.click("Alice", false, 38, 69, 28)
            host.say("Alice", "setfield main")
            host.server.teleport("Alice", host.at(10.5, 10.5))
            host.say("Alice", "setball main")
            // x 45.5 lies beyond the total area, so both spawn rules fail and are reported on one
            // line.
            host.server.teleport("Alice", host.at(45.5, 15.5))
            host.say("Alice", "setball main", "tool")
            assertEquals(
                List(2) { "Finish or cancel your field creation first." }.plus(
                    listOf(
                        "Field creation cancelled.", "Set pos1 and pos2 first.", "Point 1 set to 2, 64, 2.", "Point 2 set to 38, 65, 28.",
                        "Failed: the play area must be at least 4 blocks high", "Point 2 set to 38, 69, 28.", "Field main updated.", "Field main updated.",
                        "Failed: the total area must contain the ball spawn；the ball spawn must be inside the play area", "You received the selection tool.",
                    ),
                ).map { "$p $it" },
                chat(alice),
            )
            // The saved values are the accepted ones: play-area top 69 and spawn x 10.5.
            assertEquals(listOf(69.0, 10.5), listOf("play-area.max.y", "ball-spawn.x").map(saved(host, "main")::getDouble))
        }
    }

    @Test
    fun `info, enable, disable, delete with confirm and the field screen`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.createField("Alice", "main")
            alice.clearReceived()
            host.say("Alice", "disable main", "info main", "enable main", "info nope")
            val lines = chat(alice)
            // Disabled fields still answer info, which starts with the prefixed title and then
            // unprefixed detail lines.
            assertEquals(listOf("$p Field main disabled.", "$p Field main", "World: world", "Enabled: false"), lines.take(4))
            assertEquals(listOf("Block break protection: false", "$p Field main enabled.", "$p Field nope not found."), lines.takeLast(3))
            host.say("Alice", "gui")
            alice.clearReceived()
            // On slot 28, a plain left-click only explains itself, while shift + left-click resets
            // the ball.
            host.server.inventoryClick("Alice", 28, ClickType.LEFT)
            host.server.inventoryClick("Alice", 28, ClickType.SHIFT_LEFT)
            // Slots 15, 19, 20, 21 and 22 toggle the five saved keys below, in that order, so
            // enabled goes off and the others go on.
            listOf(15, 19, 20, 21, 22).forEach { host.server.inventoryClick("Alice", it, ClickType.LEFT) }
            val keys = listOf("enabled", "effects.saturation", "effects.weakness", "effects.blindness", "buffs.block-break-protection")
            assertEquals(listOf(false, true, true, true, true), keys.map(saved(host, "main")::getBoolean))
            assertEquals(listOf("Off"), alice.openView()!!.topInventory.getItem(15)!!.itemMeta.lore()!!.map(StandinServer::plain))
            // Slot 49 closes the screen.
            host.server.inventoryClick("Alice", 49, ClickType.LEFT)
            assertNull(alice.openView())
            // The first delete asks for confirmation within 30 seconds; the second removes the
            // field file and puts one file under fields/archive.
            host.say("Alice", "delete main", "delete main confirm")
            assertEquals(
                listOf(
                    "$p Shift + left-click to reset the ball.",
                    "$p Ball of field main reset.",
                    "$p Type /football delete main confirm within 30 seconds to archive field main.",
                    "$p Field main archived.",
                ),
                chat(alice),
            )
            assertFalse(File(host.dataFolder, "fields/main.yml").exists())
            assertEquals(1, File(host.dataFolder, "fields/archive").listFiles()!!.size)
        }
    }

    @Test
    fun `effects reach survival players in the active area every 80 ticks`() {
        // A zero margin makes the active area equal to the play area.
        TestHost(config = mapOf("field-active-area.horizontal-margin" to 0)).use { host ->
            host.join("Alice")
            host.createField("Alice", "main")
            // The field screen opened on creation: saturation and blindness on.
            host.server.inventoryClick("Alice", 19, ClickType.LEFT)
            host.server.inventoryClick("Alice", 21, ClickType.LEFT)
            val players = listOf("Bob", "Carol", "Dave").map { host.join(it, op = false) }
            host.server.teleport("Bob", host.at(20.5, 15.5))
            host.server.teleport("Carol", host.at(20.5, 15.5))
            host.server.gameMode("Carol", GameMode.CREATIVE)
            // Dave stays at (0.5, 0.5): in the total area, but outside the play area with no margin.
            host.tick(80)
            val (bob, carol, dave) = players
            assertEquals(0, bob.getPotionEffect(PotionEffectType.SATURATION)?.amplifier)
            assertEquals(0, bob.getPotionEffect(PotionEffectType.BLINDNESS)?.amplifier)
            assertNull(bob.getPotionEffect(PotionEffectType.WEAKNESS))
            assertEquals(listOf(null, null), listOf(carol, dave).map { it.getPotionEffect(PotionEffectType.SATURATION) })
        }
    }

    @Test
    fun `block protection refuses non-creative players in the active area of an enabled field`() {
        TestHost().use { host ->
            host.join("Alice")
            host.createField("Alice", "main")
            // Slot 22 turns on block-break protection.
            host.server.inventoryClick("Alice", 22, ClickType.LEFT)
            val bob = host.join("Bob", op = false)
            // Fires a block damage event for Bob at x,63,10 and tells whether it was left
            // uncancelled.
            fun damaged(x: Int) = !BlockDamageEvent(bob, bob.world.getBlockAt(x, 63, 10)).also(host.server::callEvent).isCancelled
            // In survival inside the field, breaking, placing and damaging are refused at x 10,
            // while at x 45, beyond the total area, they are allowed.
            assertFalse(host.server.breakBlock("Bob", 10, 63, 10))
            assertFalse(host.server.place("Bob", 10, 64, 10, Material.STONE))
            assertFalse(damaged(10))
            assertTrue(damaged(45))
            assertTrue(host.server.breakBlock("Bob", 45, 63, 10))
            host.server.gameMode("Bob", GameMode.CREATIVE)
            assertTrue(damaged(10))
            assertTrue(host.server.place("Bob", 10, 64, 10, Material.STONE))
            host.server.gameMode("Bob", GameMode.SURVIVAL)
            // Once the field is disabled, survival breaking inside it is allowed again.
            host.say("Alice", "disable main")
            assertTrue(host.server.breakBlock("Bob", 11, 63, 10))
        }
    }

    @Test
    fun `skin takes the named player's skin for the field's ball, and reset clears it`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.createField("Alice", "main")
            // Bob's texture is given with http and is expected back with https on the ball and in
            // the saved file.
            host.join("Bob", skin = "http://textures.minecraft.net/texture/abc123")
            host.join("Carol")
            val url = "https://textures.minecraft.net/texture/abc123"
            // Null when the skull carries no profile or skin.
            fun ballSkin() = host.server.entities().filterIsInstance<StandinItemDisplay>().single()
                .item()!!.itemMeta.let { it as SkullMeta }.ownerProfile?.textures?.skin?.toString()
            val standard = ballSkin()
            alice.clearReceived()
            host.say("Alice", "skin Bob")
            host.tick(2)
            assertEquals(url, ballSkin())
            assertEquals(url, saved(host, "main").getString("ball-skin.texture-url"))
            // A newer request drops an older pending lookup, so each is awaited.
            listOf("Carol", "Nobody").forEach { host.say("Alice", "skin $it"); host.tick(2) }
            // Resetting restores the skin the ball had at creation and removes the saved texture
            // key.
            host.say("Alice", "skin reset")
            host.tick(200)
            assertEquals(standard, ballSkin())
            assertNull(saved(host, "main").getString("ball-skin.texture-url"))
            assertEquals(
                listOf("Ball skin of field main set to Bob.", "Could not find a skin for Carol.", "Could not find a skin for Nobody.", "Ball skin of field main reset.")
                    .map { "$p $it" },
                chat(alice),
            )
        }
    }
}
