package moe.torrolin.football

import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import standin.StandinPlayer
import standin.StandinServer

/**
 * Starts the stand-in server with the plug-in the way the console host does. [config] overrides
 * bundled config.yml values before the plug-in loads. Closing stops the server and fails on any
 * error it logged.
 */
class TestHost(config: Map<String, Any> = emptyMap()) : AutoCloseable {
    val dataFolder: File = Files.createTempDirectory("football-test").toFile()
    val server = StandinServer()
    val plugin: YuiFootballPlugin

    init {
        if (config.isNotEmpty()) {
            val yaml = YamlConfiguration.loadConfiguration(
                InputStreamReader(javaClass.classLoader.getResourceAsStream("config.yml")!!, Charsets.UTF_8),
            )
            config.forEach { (path, value) -> yaml.set(path, value) }
            yaml.save(File(dataFolder, "config.yml"))
        }
        plugin = server.loadPlugin(dataFolder) as YuiFootballPlugin
    }

    fun join(name: String, op: Boolean = true, skin: String? = null): StandinPlayer = server.join(name, op, skin)

    fun cmd(name: String, text: String) = server.command(name, text)

    fun tick(count: Int = 1) = server.tick(count)

    fun chat(player: StandinPlayer): String = player.received().joinToString("\n")

    fun click(name: String, left: Boolean, x: Int, y: Int, z: Int) =
        server.click(name, left, server.player(name).world.getBlockAt(x, y, z))

    /**
     * Builds field [id] through the creation tool: total 0..40 x 63..70 x 0..30, play area
     * 2..38 x 64..68 x 2..28, red goal at x 2..3 and blue goal at x 37..38 (z 12..18, y 64..66),
     * ball spawn on top of block (20, 63, 15).
     */
    fun createField(name: String, id: String) {
        cmd(name, "football create $id")
        listOf(
            intArrayOf(0, 63, 0, 40, 70, 30),
            intArrayOf(2, 64, 2, 38, 68, 28),
            intArrayOf(2, 64, 12, 3, 66, 18),
            intArrayOf(37, 64, 12, 38, 66, 18),
        ).forEach { (x1, y1, z1, x2, y2, z2) ->
            click(name, true, x1, y1, z1)
            click(name, false, x2, y2, z2)
            cmd(name, "football confirm")
        }
        click(name, false, 20, 63, 15)
        cmd(name, "football confirm")
        cmd(name, "football confirm")
        tick(5)
    }

    override fun close() {
        server.stop()
        assertEquals(emptyList<Throwable>(), server.errors())
    }

    private operator fun IntArray.component6() = this[5]
}
