/*
 * Tests whether a sphere of the given radius overlaps the field's total area in the same world.
 */
package moe.torrolin.football

object FootballBallBounds {
    /**
     * Each max edge is extended by 1.0 to cover the whole last block, and the upper tests are
     * strict, so a zero-radius ball at maxX + 1 is outside.
     */
    fun intersectsTotal(
        field: FootballField,
        position: FootballLocation,
        radius: Double,
    ): Boolean =
        position.world == field.totalArea.world &&
            position.x + radius >= field.totalArea.minX &&
            position.x - radius < field.totalArea.maxX + 1.0 &&
            position.y + radius >= field.totalArea.minY &&
            position.y - radius < field.totalArea.maxY + 1.0 &&
            position.z + radius >= field.totalArea.minZ &&
            position.z - radius < field.totalArea.maxZ + 1.0
}
