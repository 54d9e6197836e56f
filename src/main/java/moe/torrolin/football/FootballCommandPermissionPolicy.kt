/*
 * Decides which subcommands a sender may run and list: admins get everything, referees only
 * "referee".
 */
package moe.torrolin.football

object FootballCommandPermissionPolicy {
    fun allows(subcommand: String?, hasAdmin: Boolean, hasReferee: Boolean): Boolean {
        // A null subcommand requires admin.
        return if (subcommand == "referee") hasAdmin || hasReferee else hasAdmin
    }

    fun subcommands(hasAdmin: Boolean, hasReferee: Boolean): List<String> {
        return when {
            hasAdmin -> FootballCommand.SUBCOMMANDS
            hasReferee -> listOf("referee")
            else -> emptyList()
        }
    }
}
