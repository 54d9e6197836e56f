/*
 * Trims a label and returns it only if non-empty, at most maxLength characters long and free of
 * control characters; otherwise returns null.
 */
package moe.torrolin.football

internal object FootballRefereeBroadcastRules {
    fun normalize(raw: String, maxLength: Int): String? {
        val label = raw.trim()
        return label
            .takeIf { value ->
                value.isNotEmpty() &&
                    value.length <= maxLength &&
                    value.none { it == '\n' || it == '\r' || Character.isISOControl(it) }
            }
    }
}
