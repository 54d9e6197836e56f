/*
 * Builds red and blue rosters from ready samples that are in the field's world, in survival or
 * adventure, not flying, gliding, swimming or riding, and inside the play area near ball-spawn
 * height. side then places each one by where it lies along the goal axis.
 */
package moe.torrolin.football

import kotlin.math.abs
import kotlin.math.hypot
import org.bukkit.GameMode

internal object FootballReadyRosterRules {
    fun roster(
        field: FootballField,
        samples: Collection<FootballReadyPlayerSample>,
        deadZone: Double = 0.25,
        belowGroundTolerance: Double = 2.0,
        aboveGroundTolerance: Double = 3.0,
    ): FootballMatchRoster {
        val red = mutableListOf<FootballMatchPlayer>()
        val blue = mutableListOf<FootballMatchPlayer>()
        samples
            .asSequence()
            .filter { it.world == field.totalArea.world }
            .filter { it.gameMode == GameMode.SURVIVAL || it.gameMode == GameMode.ADVENTURE }
            .filterNot { it.flying || it.gliding || it.swimming || it.insideVehicle }
            .filter { sample ->
                val point = sample.location
                // Max bounds are inclusive block coordinates, so +1.0 admits the whole last block;
                // height must also be within 2 below to 3 above the ball spawn by default.
                point.x >= field.playArea.minX && point.x < field.playArea.maxX + 1.0 &&
                    point.z >= field.playArea.minZ && point.z < field.playArea.maxZ + 1.0 &&
                    point.y >= field.playArea.minY && point.y < field.playArea.maxY + 1.0 &&
                    point.y >= field.ballSpawn.y - belowGroundTolerance &&
                    point.y <= field.ballSpawn.y + aboveGroundTolerance
            }
            .sortedWith(
                compareBy<FootballReadyPlayerSample, String>(String.CASE_INSENSITIVE_ORDER) { it.playerName }
                    .thenBy { it.playerId.toString() },
            )
            .forEach { sample ->
                val player = FootballMatchPlayer(sample.playerId, sample.playerName)
                // Sorting by name ignoring case, then by UUID, fixes each team's order; samples
                // inside the dead zone join neither team.
                when (side(field, sample.location, deadZone)) {
                    FootballMatchSide.RED -> red += player
                    FootballMatchSide.BLUE -> blue += player
                    null -> Unit
                }
            }
        return FootballMatchRoster(red, blue)
    }

    // Projects the location onto the red-to-blue goal axis, measured from the ball spawn.
    fun side(field: FootballField, location: FootballLocation, deadZone: Double = 0.25): FootballMatchSide? {
        if (location.world != field.totalArea.world) return null

        // Centre of an inclusive block range: minX 10, maxX 12 gives (10+12+1)/2 = 11.5.
        val redX = (field.redGoal.minX + field.redGoal.maxX + 1.0) / 2.0
        val redZ = (field.redGoal.minZ + field.redGoal.maxZ + 1.0) / 2.0
        val blueX = (field.blueGoal.minX + field.blueGoal.maxX + 1.0) / 2.0
        val blueZ = (field.blueGoal.minZ + field.blueGoal.maxZ + 1.0) / 2.0
        val axisX = blueX - redX
        val axisZ = blueZ - redZ
        val axisLength = hypot(axisX, axisZ)
        // Goals sharing one centre give no axis, so no side can be chosen.
        if (!axisLength.isFinite() || axisLength < 1.0E-6) return null

        val signedDistance =
            (location.x - field.ballSpawn.x) * axisX / axisLength +
                (location.z - field.ballSpawn.z) * axisZ / axisLength
        // A negative dead zone counts as zero. With red at x 0, blue at x 20 and spawn at x 10, x
        // 9.9 gives -0.1 and no side; x 9 gives -1 and RED.
        if (!signedDistance.isFinite() || abs(signedDistance) <= deadZone.coerceAtLeast(0.0)) return null
        return if (signedDistance < 0.0) FootballMatchSide.RED else FootballMatchSide.BLUE
    }
}
