package moe.torrolin.football

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import org.bukkit.plugin.java.JavaPlugin

class YuiFootballPlugin : JavaPlugin() {
    internal val scheduler: FootballScheduler = FootballScheduler(this)

    private val renderer = TextRenderer()

    /**
     * Volatile because region threads read it while reloadFiles replaces it.
     */
    @Volatile
    lateinit var messages: FootballMessages
        private set

    private lateinit var module: FootballModule

    fun getTextRenderer(): TextRenderer = renderer

    /**
     * Rereads config.yml and messages.yml; FootballMessages reads its prefix once, so it is loaded
     * again as a whole.
     */
    fun reloadFiles() {
        reloadConfig()
        messages = FootballMessages.load(this, renderer)
    }

    override fun onEnable() {
        saveDefaultConfig()
        messages = FootballMessages.load(this, renderer)
        module = FootballModule(this).also { it.enable() }
        val command = FootballCommand(module)
        lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { event ->
            event.registrar().register("football", "Football fields, balls and matches", command)
        }
    }

    override fun onDisable() {
        // Nothing to stop when enable failed before the module was created or enabled.
        if (::module.isInitialized) module.disable()
    }
}
