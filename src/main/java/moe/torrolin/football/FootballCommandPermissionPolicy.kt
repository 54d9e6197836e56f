package moe.torrolin.football

object FootballCommandPermissionPolicy {
    fun allows(action: String?, admin: Boolean, referee: Boolean): Boolean {
        // Referees may use only "referee"; every other action, including null, needs admin.
        return if (action == "referee") admin || referee else admin
    }

    fun subcommands(admin: Boolean, referee: Boolean): List<String> {
        return when {
            admin -> FootballCommand.SUBCOMMANDS
            referee -> listOf("referee")
            else -> emptyList()
        }
    }
}
