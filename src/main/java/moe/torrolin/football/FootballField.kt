/*
 * Describes one field as an immutable value: its areas, both goals, ball spawn, effect and buff
 * flags, and an optional ball skin override. The toggle methods never change the instance; each
 * returns a copy with exactly one flag flipped, so callers must keep and store the returned field.
 */
package moe.torrolin.football

data class FootballField(
    val id: FootballFieldId,
    val enabled: Boolean,
    val totalArea: FootballCuboid,
    val playArea: FootballCuboid,
    val redGoal: FootballCuboid,
    val blueGoal: FootballCuboid,
    val ballSpawn: FootballLocation,
    val effects: FootballEffects = FootballEffects(),
    val buffs: FootballFieldBuffs = FootballFieldBuffs(),
    val ballSkin: FootballFieldSkinOverride? = null,
) {
    /**
     * The when has no else branch, so a new FootballEffect constant breaks compilation until it is
     * handled here.
     */
    fun toggle(effect: FootballEffect): FootballField {
        val updatedEffects =
            when (effect) {
                FootballEffect.SATURATION -> effects.copy(saturation = !effects.saturation)
                FootballEffect.WEAKNESS -> effects.copy(weakness = !effects.weakness)
                FootballEffect.BLINDNESS -> effects.copy(blindness = !effects.blindness)
            }
        return copy(effects = updatedEffects)
    }

    fun toggle(buff: FootballFieldBuff): FootballField {
        return when (buff) {
            FootballFieldBuff.BLOCK_BREAK_PROTECTION ->
                copy(buffs = buffs.copy(blockBreakProtection = !buffs.blockBreakProtection))
        }
    }
}
