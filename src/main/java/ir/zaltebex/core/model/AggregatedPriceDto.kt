/*
 * Holds one item's price record: names, current and previous price, change amount and percent,
 * trust score, market status and currency, with optional display and presentation data.
 */
package ir.zaltebex.core.model

/**
 * Nullable fields default to null, so callers may omit them when constructing.
 */
data class AggregatedPriceDto(
    val id: String,
    val priceItemId: String,
    val priceItemSlug: String,
    val priceItemNameFa: String,
    val priceItemNameEn: String,
    val categorySlug: String? = null,
    val unit: String? = null,
    val currentPrice: Double,
    val previousPrice: Double? = null,
    val changeAmount: Double,
    val changePercent: Double,
    val trustScore: Double,
    val marketStatus: String,
    val currency: String,
    val calculatedAt: String,
    val isDemo: Boolean,
    val currentPriceDisplay: String? = null,
    val presentation: PricePresentationDto? = null,
    val canonicalCurrency: String? = null,
    val sourceCurrency: String? = null,
)
