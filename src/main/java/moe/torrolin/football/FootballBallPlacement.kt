/*
 * Finds where a ball rests on top of a block. The block's collision boxes are moved into world
 * coordinates, and only those covering the block's X/Z centre are kept. Half the diameter is added
 * to the highest top among them to give the centre Y. The result is null when no box covers the
 * centre, for example for a block with no collision boxes.
 */
package moe.torrolin.football

import org.bukkit.block.Block
import org.bukkit.util.BoundingBox

/**
 * ボールの設置位置を求めるルールです。
 */
object FootballBallPlacement {
    /**
     * Lets a centre lying exactly on a box edge still count as covered.
     */
    private const val EPSILON = 1.0e-6

    /**
     * ブロックの上面に球中心を置きます。上面が見つからない場合は null を返します。
     */
    fun onSurface(block: Block, diameter: Double): FootballLocation? {
        // ブロックの X/Z 中心に置きます。
        val x = block.x + 0.5
        val z = block.z + 0.5
        // The location carries the block's world name.
        return surfaceTopY(block.x, block.y, block.z, x, z, block.collisionShape.boundingBoxes)
            ?.let { top -> FootballLocation(block.world.name, x, centerY(top, diameter), z) }
    }

    /**
     * 表面の高さに半径を足した球中心の高さを返します。
     */
    fun centerY(surfaceTop: Double, diameter: Double): Double = surfaceTop + diameter / 2.0

    /**
     * 中心の X/Z を含むコライダーのうち、最も高い上面を返します。
     */
    fun surfaceTopY(
        blockX: Int,
        blockY: Int,
        blockZ: Int,
        centerX: Double,
        centerZ: Double,
        boxes: Collection<BoundingBox>,
    ): Double? = boxes.asSequence()
        .map { worldBox(blockX, blockY, blockZ, it) }
        .filter {
            // Both ranges are inclusive and widened by the tolerance.
            centerX in it.minX - EPSILON..it.maxX + EPSILON &&
                centerZ in it.minZ - EPSILON..it.maxZ + EPSILON
        }
        .maxOfOrNull { it.maxY }

    // ブロック内 0..1 に収まるローカル box だけワールド座標へ移します。それ以外はそのまま返します。
    internal fun worldBox(
        blockX: Int,
        blockY: Int,
        blockZ: Int,
        box: BoundingBox,
    ): BoundingBox {
        // Boxes within 0..1 are treated as local to the block, and others are returned unchanged.
        // For a block at (10, 64, -3), a half-height box tops out at 64.5, and a diameter of 0.5
        // then puts the centre at 64.75.
        val local = box.minX >= -EPSILON && box.maxX <= 1.0 + EPSILON &&
            box.minY >= -EPSILON && box.maxY <= 1.0 + EPSILON &&
            box.minZ >= -EPSILON && box.maxZ <= 1.0 + EPSILON
        if (!local) return box
        return BoundingBox(
            blockX + box.minX,
            blockY + box.minY,
            blockZ + box.minZ,
            blockX + box.maxX,
            blockY + box.maxY,
            blockZ + box.maxZ,
        )
    }
}
