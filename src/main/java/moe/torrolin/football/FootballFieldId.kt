package moe.torrolin.football

import java.util.Locale

@JvmInline
value class FootballFieldId(val value: String) {
    /**
     * Ids are 1 to 64 characters, start with a lowercase letter or digit, and may also contain '_'
     * and '-'. "main-1" is accepted; "Main" throws IllegalArgumentException.
     */
    init {
        require(value == value.lowercase(Locale.ROOT) && pattern.matches(value)) { "invalid-field-id" }
    }

    override fun toString(): String = value

    companion object {
        private val pattern = Regex("[a-z0-9][a-z0-9_-]{0,63}")

        // Returns null instead of throwing for ids that are not lowercase or do not match the pattern
        fun parse(raw: String): FootballFieldId? =
            raw.takeIf { it == it.lowercase(Locale.ROOT) && pattern.matches(it) }?.let { FootballFieldId(it) }
    }
}
