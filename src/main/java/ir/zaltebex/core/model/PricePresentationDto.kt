/*
 * Bundles a price with its measurement unit and optional equivalent amounts.
 */
package ir.zaltebex.core.model

/**
 * The unit defaults to "UNIT" and both equivalents default to null.
 */
data class PricePresentationDto(
    val price: MoneyValueDto,
    val measurementUnit: String = "UNIT",
    val tomanEquivalent: TomanEquivalentDto? = null,
    val usdEquivalent: UsdEquivalentDto? = null
)
