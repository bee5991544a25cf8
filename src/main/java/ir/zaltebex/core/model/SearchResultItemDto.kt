/*
 * Carries one search result item: its identity and names, its category, the latest price with
 * change, range and trust figures, source details, and flags for watchlist and alert actions. Only
 * slug, both names and the two category fields lack defaults.
 */
package ir.zaltebex.core.model

/**
 * Both action flags default to true, so an item built without them allows both actions.
 */
data class SearchResultItemDto(
    val slug: String,
    val nameFa: String,
    val nameEn: String,
    val symbol: String? = null,
    val categorySlug: String,
    val categoryNameFa: String,
    val latestPrice: Double? = null,
    val unit: String? = null,
    val changeAmount: Double? = null,
    val changePercent: Double? = null,
    val trustScore: Double? = null,
    val marketStatus: String? = null,
    val calculatedAt: String? = null,
    val sourceUpdatedAt: String? = null,
    val sourceName: String? = null,
    val currency: String = "",
    val isDemo: Boolean = false,
    val trackableItemId: String? = null,
    val itemType: String? = null,
    val availableSourceCount: Int = 0,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val detailRoute: String? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
    val presentation: PricePresentationDto? = null,
    val currentPriceDisplay: String? = null
)
