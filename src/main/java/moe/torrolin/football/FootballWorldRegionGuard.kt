/*
 * Converts a square reach around a point into a chunk rectangle, then checks that every chunk in
 * it is loaded and owned by the current region.
 */
package moe.torrolin.football

import kotlin.math.floor

internal object FootballWorldRegionGuard {
    /**
     * Floor followed by shr 4 maps block coordinates to chunk indices, and this also holds for
     * negative values. For example, x = -0.5 floors to -1, and -1 shr 4 gives chunk -1.
     */
    fun chunkRectangle(center: FootballLocation, reach: Double): FootballChunkRectangle =
        FootballChunkRectangle(
            minChunkX = floor(center.x - reach).toInt() shr 4,
            minChunkZ = floor(center.z - reach).toInt() shr 4,
            maxChunkX = floor(center.x + reach).toInt() shr 4,
            maxChunkZ = floor(center.z + reach).toInt() shr 4,
        )

    fun canReadBlocks(
        chunks: FootballChunkRectangle,
        isChunkLoaded: (x: Int, z: Int) -> Boolean,
        isOwnedByCurrentRegion: (FootballChunkRectangle) -> Boolean,
    ): Boolean = buildList {
        // The ownership callback runs only after every chunk is confirmed loaded, because all and
        // && both short-circuit.
        for (x in chunks.minChunkX..chunks.maxChunkX) for (z in chunks.minChunkZ..chunks.maxChunkZ) add(x to z)
    }.all { (chunkX, chunkZ) -> isChunkLoaded(chunkX, chunkZ) } && isOwnedByCurrentRegion(chunks)
}
