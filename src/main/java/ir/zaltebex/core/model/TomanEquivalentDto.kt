/*
 * Holds a Toman conversion result; built with no arguments, it has status Unavailable and no
 * values.
 */
package ir.zaltebex.core.model

data class TomanEquivalentDto(
    val numericValue: Double? = null,
    val displayValue: String? = null,
    val currency: String = "TOMAN",
    val status: String = "Unavailable",
    val exchangeRate: ExchangeRateDto? = null,
    val calculatedAt: String? = null,
    val conversionPath: String? = null,
    val staleWarning: String? = null,
)
