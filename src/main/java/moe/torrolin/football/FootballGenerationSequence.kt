/*
 * Hands out increasing positive numbers starting at 1, wrapping from Long.MAX_VALUE back to 1
 * instead of overflowing to a negative value.
 */
package moe.torrolin.football

/** 到达 Long.MAX_VALUE 后回绕到 1，序号始终为正。 */
class FootballGenerationSequence {
    private var current = 0L

    fun next(): Long {
        current = if (current == Long.MAX_VALUE) 1L else current + 1L
        return current
    }
}
