/*
 * Checks a field against every rule and returns all the error codes it breaks; the field is valid
 * only when no code applies. No check stops the others, so one field can collect several codes,
 * and only the first overlapping neighbour is named.
 */
package moe.torrolin.football

/**
 * 校验球场各区域的世界、包含关系、高度、出生点、球皮肤以及区域重叠。
 */
object FootballFieldValidator {
    fun validate(field: FootballField, others: Collection<FootballField> = emptyList()): FootballValidation {
        val errors = buildList {
            if (listOf(field.playArea, field.redGoal, field.blueGoal).any { it.world != field.totalArea.world } ||
                field.ballSpawn.world != field.totalArea.world) {
                add("different-world")
            }
            if (!field.totalArea.contains(field.playArea)) add("total-must-contain-play")
            if (!field.totalArea.contains(field.redGoal) || !field.totalArea.contains(field.blueGoal)) add("total-must-contain-goals")
            if (!field.totalArea.contains(field.ballSpawn)) add("total-must-contain-spawn")
            if (field.playArea.height < 4) add("play-height")
            if (field.redGoal.height < 2 || field.blueGoal.height < 2) add("goal-height")
            if (!field.ballSpawn.isFinite()) add("spawn-not-finite")
            // 已保存皮肤必须与重新规范化后的结果完全一致。
            field.ballSkin?.let { skin ->
                if (FootballFieldSkinRules.create(skin.playerId, skin.playerName, skin.textureUrl) != skin) {
                    add("invalid-ball-skin")
                }
            }
            if (!field.playArea.contains(field.ballSpawn)) add("spawn-outside-play")
            if (field.redGoal.contains(field.ballSpawn) || field.blueGoal.contains(field.ballSpawn)) add("spawn-inside-goal")
            if (field.redGoal.overlapsVolume(field.blueGoal)) add("goals-overlap")
            // The field itself is skipped by id, so it can be revalidated against a list that
            // already contains it.
            others.firstOrNull { it.id != field.id && it.totalArea.overlapsVolume(field.totalArea) }?.let {
                add("total-overlap:${it.id}")
            }
        }
        return FootballValidation(errors.isEmpty(), errors)
    }
}
