package moe.torrolin.football

import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener

class FootballModule(private val plugin: YuiFootballPlugin) {
    private val registeredListeners = mutableListOf<Listener>()

    /**
     * Seeds ball and dash state for players already online when the module enables or reloads. Any
     * failure is caught and logged as one warning, without the exception.
     */
    private fun captureOnlinePlayers() {
        runCatching {
            runFootballGlobal {
                onlinePlayerIds().forEach { playerId ->
                    runPlayerIfOnline(playerId) { player ->
                        val location = FootballLocation.from(player.location)
                        updateBallPlayer(
                            FootballPlayerSnapshot(
                                playerId = player.uniqueId,
                                name = player.name,
                                worldId = player.world.name,
                                plotLocation = location,
                                realLocation = location,
                                isSprinting = player.isSprinting,
                                isSneaking = player.isSneaking,
                                gameMode = player.gameMode,
                                updatedAtMillis = System.currentTimeMillis()
                            )
                        )
                        updateDashPlayerLocation(player.uniqueId, player.location)
                    }
                }
            }
        }.onFailure {
            warnBall("Failed to capture online football player snapshots after enable/reload")
        }
    }
    private fun finiteConfigDouble(path: String, default: Double, minimum: Double, maximum: Double): Double
        = FootballNumericConfigRules.bounded(getConfigDouble(path, default), default, minimum, maximum)

    /**
     * Reads four impulses under the given path, for example
     * "kick.normal.level-1.horizontal-impulse". Horizontal values are passed a limit of 5.0 and
     * vertical values 3.0.
     */
    private fun loadKickProfile(
        path: String,
        defaultOneHorizontal: Double,
        defaultOneVertical: Double,
        defaultTwoHorizontal: Double,
        defaultTwoVertical: Double
    ): FootballKickProfile = FootballKickProfile(
        levelOne = FootballShotImpulse(
            horizontal = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-1.horizontal-impulse", defaultOneHorizontal),
                defaultOneHorizontal,
                5.0
            ),
            vertical = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-1.vertical-impulse", defaultOneVertical),
                defaultOneVertical,
                3.0
            )
        ),
        levelTwo = FootballShotImpulse(
            horizontal = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-2.horizontal-impulse", defaultTwoHorizontal),
                defaultTwoHorizontal,
                5.0
            ),
            vertical = FootballKickConfigRules.impulse(
                getConfigDouble("$path.level-2.vertical-impulse", defaultTwoVertical),
                defaultTwoVertical,
                3.0
            )
        )
    )

    // Raw failures are '|'-separated codes; the part after ':' names the conflicting id.
    fun describeFailure(raw: String?): String =
        raw
            ?.takeIf { it.isNotBlank() }
            ?.split('|')
            ?.joinToString("；") { code ->
                val conflictId = code.substringAfter(':', "")
                // The whole code, including any ':' suffix, goes to errorKey. A code without ':'
                // gets an empty id.
                getMessage(FootballCreationFeedback.errorKey(code), "id" to conflictId)
            }
            ?: getMessage("error_unknown")

    private fun getConfigBoolean(key: String, default: Boolean): Boolean 
        = plugin.config.getBoolean(key, default)
    
    private fun getConfigInt(key: String, default: Int): Int 
        = plugin.config.getInt(key, default)

    private fun getConfigLong(key: String, default: Long): Long 
        = plugin.config.getLong(key, default)
    
    private fun getConfigDouble(key: String, default: Double): Double 
        = plugin.config.getDouble(key, default)
    
    /**
     * The elvis turns a null from the config into the default, so callers always get a non-null
     * String.
     */
    private fun getConfigString(key: String, default: String): String 
        = plugin.config.getString(key, default) ?: default
    
    private fun getConfigStringList(key: String): List<String> 
        = plugin.config.getStringList(key)

    fun getMessage(key: String, vararg replacements: Pair<String, String>): String {
        return plugin.messages.string(key, *replacements)
    }

    fun getMessageComponent(key: String, vararg replacements: Pair<String, TextReplacement>): Component =
        plugin.messages.component(key, replacements.toMap())

    fun getLiteralMessageComponent(key: String, vararg replacements: Pair<String, String>): Component =
        plugin.messages.component(key, replacements.toLiteralReplacements())

    fun sendMsgComponent(sender: CommandSender?, key: String, vararg replacements: Pair<String, TextReplacement>) {
        sender?.sendMessage(getMessageComponent(key, *replacements))
    }

    fun sendLiteralMsg(sender: CommandSender?, key: String, vararg replacements: Pair<String, String>) {
        sender?.sendMessage(getLiteralMessageComponent(key, *replacements))
    }

    /**
     * Sends each message line as its own plain message, unlike sendLiteralMsg, which sends one
     * component. A null sender gets nothing.
     */
    fun sendLiteralRaw(sender: CommandSender?, key: String, vararg replacements: Pair<String, String>) {
        sender?.let { explicitSender ->
            plugin.messages.lines(key, replacements.toLiteralReplacements()).forEach(explicitSender::sendMessage)
        }
    }

    /**
     * For a duplicate key, associate keeps the last value.
     */
    private fun Array<out Pair<String, String>>.toLiteralReplacements(): Map<String, TextReplacement> =
        associate { (key, value) -> key to TextReplacement.Literal(value) }

    /**
     * Tracked so unregisterListeners removes exactly the listeners this module added.
     */
    private fun registerListener(listener: Listener) {
        plugin.server.pluginManager.registerEvents(listener, plugin)
        registeredListeners += listener
    }

    private fun unregisterListeners() {
        registeredListeners.forEach(HandlerList::unregisterAll)
        // Clearing keeps a later reload from unregistering the same listeners again.
        registeredListeners.clear()
    }

    internal fun logWarning(message: String) {
        plugin.logger.warning(message)
    }

    companion object
}
