package ir.zaltebex.core.model

/**
 * One row of the public trending list, shaped like a home price row.
 */
data class TrendingPriceDto(
    val itemSlug: String,
    val nameFa: String,
    val nameEn: String,
    val categorySlug: String,
    val currentPrice: Double,
    val changePercent: Double,
    val currency: String,
    val detailRoute: String? = null,
    val presentation: PricePresentationDto? = null,
    val currentPriceDisplay: String? = null,
)
