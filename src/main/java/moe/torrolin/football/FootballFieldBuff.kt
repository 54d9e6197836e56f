/*
 * Names the buffs a field can grant; block-break protection is the only one.
 */
package moe.torrolin.football

enum class FootballFieldBuff {
    BLOCK_BREAK_PROTECTION,
}
