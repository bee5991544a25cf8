/*
 * Carries one watchlist entry's identity, pricing, source counts and display hints for the
 * watchlist extension functions to read.
 */
package ir.zaltebex.core.model

/**
 * Nullable fields default to null and the counts to 0, so only id, priceItemId, priceItemSlug,
 * nameFa, categorySlug and addedAt must be passed; canWatchlist and canAlert default to true.
 */
data class WatchlistItemDto(
    val id: String,
    val priceItemId: String,
    val priceItemSlug: String,
    val nameFa: String,
    val categorySlug: String,
    val currentPrice: Double? = null,
    val changePercent: Double? = null,
    val trustScore: Double? = null,
    val currency: String? = null,
    val isDemo: Boolean? = null,
    val addedAt: String,
    val activeAlertCount: Int = 0,
    val itemType: String? = null,
    val displayOrder: Int = 0,
    val trackableItemId: String? = null,
    val trackableItemType: String? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val availableSourceCount: Int? = null,
    val totalSourceCount: Int? = null,
    val detailRoute: String? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
    val presentation: PricePresentationDto? = null,
    val currentPriceDisplay: String? = null,
)
