/*
 * Carries a validation outcome: a valid flag and collected error messages.
 */
package moe.torrolin.football

data class FootballValidation(
    val valid: Boolean,
    val errors: List<String>,
)
