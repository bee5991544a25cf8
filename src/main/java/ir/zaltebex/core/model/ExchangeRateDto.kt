/*
 * Holds one exchange rate for a pair, as a number and as display text.
 */
package ir.zaltebex.core.model

data class ExchangeRateDto(
    val numericValue: Double,
    val displayValue: String,
    val pair: String,
    val itemId: String? = null,
    val sourceId: String? = null,
    val updatedAt: String? = null,
    val itemSlug: String? = null
)
