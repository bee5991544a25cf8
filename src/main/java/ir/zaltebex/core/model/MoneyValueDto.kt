/*
 * Carries an amount both as a Double and as display text, with a currency string.
 */
package ir.zaltebex.core.model

data class MoneyValueDto(
    val numericValue: Double,
    val displayValue: String,
    val currency: String
)
