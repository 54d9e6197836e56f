package moe.torrolin.football

/**
 * One valid field in world "w": goals outside the play area at both X ends, spawn in the middle.
 */
object TestFields {
    val total = FootballCuboid("w", 0, 60, 0, 40, 80, 40)
    val play = FootballCuboid("w", 5, 64, 5, 35, 67, 35)
    val red = FootballCuboid("w", 1, 64, 15, 4, 65, 25)
    val blue = FootballCuboid("w", 36, 64, 15, 39, 65, 25)
    val spawn = FootballLocation("w", 20.5, 64.0, 20.5)

    fun field(id: String = "main") = FootballField(FootballFieldId(id), true, total, play, red, blue, spawn)
}
