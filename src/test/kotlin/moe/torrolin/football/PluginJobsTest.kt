/*
 * Checks the plug-in end to end on a test server: enabling and disabling, the help text,
 * permission answers for non-operators and the console, tab completion, and reload of messages,
 * config and fields. Expected help lines are built from the bundled messages.yml, so the tests
 * follow that file.
 */
package moe.torrolin.football

import java.io.File
import java.io.InputStreamReader
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.ItemDisplay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.StandinPlayer
import standin.StandinServer

class PluginJobsTest {
    private fun chat(player: StandinPlayer): List<String> = player.messages().map(StandinServer::plain)

    /**
     * Rendered balls are the ItemDisplay entities in the world.
     */
    private fun balls(host: TestHost) = host.server.entities().filterIsInstance<ItemDisplay>()

    // The help lines of the bundled messages.yml as a player reads them.
    private fun bundledHelp(): List<String> {
        val yaml = YamlConfiguration.loadConfiguration(
            InputStreamReader(javaClass.classLoader.getResourceAsStream("messages.yml")!!, Charsets.UTF_8),
        )
        // Fills in the prefix and strips & colour codes, as a player sees the text.
        return yaml.getString("help")!!.replace("{prefix}", yaml.getString("prefix")!!)
            .replace(Regex("&[0-9a-fk-or]"), "").split('\n')
    }

    @Test
    fun `the plug-in enables, prints the help and disables cleanly`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.cmd("Alice", "football")
            assertEquals(bundledHelp(), chat(alice))
            host.cmd("Alice", "football create main")
            alice.clearReceived()
            // After "main" is created, one click with the creation tool draws exactly one message.
            host.click("Alice", true, 0, 63, 0)
            host.tick()
            assertEquals(1, chat(alice).size)
            // Disabling unregisters the listeners: the creation tool no longer answers.
            host.server.stop()
            // The click after stop draws no new message.
            host.click("Alice", false, 9, 63, 9)
            host.tick()
            assertEquals(1, chat(alice).size)
        }
    }

    @Test
    fun `a non-op gets no_permission and the console gets player_only`() {
        TestHost().use { host ->
            val bob = host.join("Bob", op = false)
            host.cmd("Bob", "football")
            host.cmd("Bob", "football referee")
            // A non-operator is refused both the bare command and referee.
            assertEquals(List(2) { "[YuiFootball] You do not have permission." }, chat(bob))
            // The console is refused "tool" because only players can use it, and it gets the help
            // for an unknown subcommand.
            host.server.console("football tool")
            host.server.console("football unknown")
            val console = host.server.console().messages().map(StandinServer::plain)
            assertEquals("[YuiFootball] Only players can use this.", console.first())
            assertEquals(bundledHelp(), console.drop(1))
        }
    }

    @Test
    fun `tab completion follows the permission policy`() {
        TestHost().use { host ->
            host.join("Alice")
            host.join("Bob", op = false)
            host.createField("Alice", "main")
            val alice = host.server.player("Alice")
            val bob = host.server.player("Bob")
            // Matching ignores case: "RE" completes to referee, reset and reload, in that order.
            assertEquals(listOf("referee", "reset", "reload"), host.server.suggest(alice, "football RE").toList())
            assertEquals(listOf("main"), host.server.suggest(alice, "football info m").toList())
            // delete offers confirm after the field name, while create's new name gets no
            // suggestion.
            assertEquals(listOf("confirm"), host.server.suggest(alice, "football delete main c").toList())
            assertEquals(emptyList<String>(), host.server.suggest(alice, "football create m").toList())
            assertEquals(emptyList<String>(), host.server.suggest(bob, "football ").toList())
            assertEquals(emptyList<String>(), host.server.suggest(bob, "football info ").toList())
            // A referee without admin may complete and run only "referee".
            assertEquals(listOf("referee"), FootballCommandPermissionPolicy.subcommands(hasAdmin = false, hasReferee = true))
            assertEquals(true, FootballCommandPermissionPolicy.allows("referee", hasAdmin = false, hasReferee = true))
            // The bare command, null here, is not allowed to a referee without admin rights.
            assertEquals(false, FootballCommandPermissionPolicy.allows(null, hasAdmin = false, hasReferee = true))
        }
    }

    @Test
    fun `reload rereads messages, config and fields`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            host.createField("Alice", "main")
            val scale = balls(host).single().transformation.scale.x
            val messages = File(host.dataFolder, "messages.yml")
            // Only the reload message text changes, so the answer below shows that the file was
            // read again.
            messages.writeText(messages.readText().replace("&aReloaded.", "&aFiles read again."))
            val configFile = File(host.dataFolder, "config.yml")
            // Rewriting config.yml before reload sets a new ball diameter.
            YamlConfiguration.loadConfiguration(configFile).apply { set("ball.render.diameter", 1.6) }.save(configFile)
            alice.clearReceived()
            host.cmd("Alice", "football reload")
            host.tick(2)
            assertEquals(listOf("[YuiFootball] Files read again. 1 field(s) loaded."), chat(alice))
            // The ball display's scale doubles, which shows the ball was rebuilt from the new
            // diameter.
            assertEquals(scale * 2, balls(host).single().transformation.scale.x, 1e-4f)
        }
    }

    @Test
    fun `a key missing from the user's messages falls back to the bundled text`() {
        TestHost().use { host ->
            val alice = host.join("Alice")
            // The user's file keeps nothing but a new prefix.
            File(host.dataFolder, "messages.yml").writeText("prefix: '&b<F>&r '\n")
            host.cmd("Alice", "football reload")
            // The reload text comes from the bundled file, shown under the user's prefix.
            assertEquals(listOf("<F> Reloaded. 0 field(s) loaded."), chat(alice))
        }
    }
}
