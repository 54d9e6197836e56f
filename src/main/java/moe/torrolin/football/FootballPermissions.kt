/*
 * Holds the admin and referee permission nodes. Holding either one lets a player referee.
 */
package moe.torrolin.football

import org.bukkit.permissions.Permissible

object FootballPermissions {
    const val ADMIN = "yuifootball.admin"
    const val REFEREE = "yuifootball.referee"

    fun canReferee(player: Permissible): Boolean = player.hasPermission(REFEREE) || player.hasPermission(ADMIN)
}
