/*
 * Pairs a usage-goal code with its titleFa text, both required.
 */
package ir.zaltebex.core.model

data class UsageGoalLookupDto(
    val code: String,
    val titleFa: String,
)
