package moe.torrolin.football

/**
 * The match service calls these after releasing its lock, so a handler may call back into it.
 */
interface FootballMatchListener {
    fun onMatchChanged(snapshot: FootballMatchSnapshot)

    fun onMatchLockChanged(fieldId: FootballFieldId, generation: Long, locked: Boolean)

    fun onMatchKickoff(fieldId: FootballFieldId, generation: Long)

    fun onMatchCountdown(fieldId: FootballFieldId, generation: Long, seconds: Int)

    fun onMatchStatus(snapshot: FootballMatchSnapshot)

    fun onMatchFinished(result: FootballMatchResult)

    fun onMatchCleared(fieldId: FootballFieldId)
}
