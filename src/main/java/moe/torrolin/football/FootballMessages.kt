/*
 * Loads messages.yml from the plugin data folder, copying the bundled file there first when it is
 * absent, and installs the bundled copy as defaults so keys missing on disk still resolve. Each
 * lookup substitutes the configured prefix and then the caller's values, and renders either a
 * legacy '&'-coded string or an Adventure component through the shared TextRenderer.
 */
package moe.torrolin.football

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import net.kyori.adventure.text.Component
import org.bukkit.ChatColor
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

class FootballMessages private constructor(
    private val yaml: YamlConfiguration,
    private val renderer: TextRenderer,
) {
    /**
     * Read once, when the instance is built.
     */
    private val prefix = yaml.getString("prefix", DEFAULT_PREFIX) ?: DEFAULT_PREFIX

    /**
     * Replaces both the {name} and %name% forms, in argument order. For example, "{n}/%n%" with
     * "n" to "5" gives "5/5". A missing key yields a red marker that names the key.
     */
    fun string(key: String, vararg replacements: Pair<String, String>): String {
        val raw = yaml.getString(key) ?: return ChatColor.translateAlternateColorCodes('&', "&c[Missing: $key]")
        var value = raw.replace("%prefix%", prefix)
        replacements.forEach { (name, replacement) ->
            value = value.replace("{$name}", replacement).replace("%$name%", replacement)
        }
        return ChatColor.translateAlternateColorCodes('&', value)
    }

    fun component(key: String, replacements: Map<String, TextReplacement>): Component {
        val raw = yaml.getString(key) ?: return renderer.configured("&c[Missing: {path}]", mapOf("path" to TextReplacement.Literal(key)))
        return renderer.configured(raw, replacements.withPrefix())
    }

    fun lines(key: String, replacements: Map<String, TextReplacement>): List<Component> {
        val raw = yaml.getString(key) ?: return listOf(component(key, replacements))
        val values = replacements.withPrefix()
        return raw.split('\n').map { renderer.configured(it, values) }
    }

    /**
     * The prefix entry is added last, so it overrides any "prefix" key the caller supplies.
     */
    private fun Map<String, TextReplacement>.withPrefix(): Map<String, TextReplacement> =
        this + mapOf("prefix" to TextReplacement.Styled(prefix))

    companion object {
        private const val FILE = "messages.yml"
        private const val DEFAULT_PREFIX = "&6[YuiFootball]&r "

        // The disk file must exist before it is loaded. If the bundled resource is missing, no
        // defaults are installed.
        fun load(plugin: JavaPlugin, renderer: TextRenderer): FootballMessages {
            val file = File(plugin.dataFolder, FILE)
            if (!file.exists()) plugin.saveResource(FILE, false)
            val yaml = YamlConfiguration()
            InputStreamReader(FileInputStream(file), StandardCharsets.UTF_8).use { yaml.load(it) }
            plugin.getResource(FILE)?.use { bundled ->
                yaml.setDefaults(YamlConfiguration.loadConfiguration(InputStreamReader(bundled, StandardCharsets.UTF_8)))
            }
            return FootballMessages(yaml, renderer)
        }
    }
}
