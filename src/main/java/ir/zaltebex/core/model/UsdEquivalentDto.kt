/*
 * Describes a USD equivalent that, unless given other values, has no numeric value, currency USD
 * and status Unavailable.
 */
package ir.zaltebex.core.model

data class UsdEquivalentDto(
    val numericValue: Double? = null,
    val displayValue: String? = null,
    val currency: String = "USD",
    val status: String = "Unavailable",
    val method: String? = null,
    val conversionRate: ExchangeRateDto? = null,
    val calculatedAt: String? = null,
    val conversionPath: String? = null,
    val staleWarning: String? = null,
)
