/*
 * Immutable snapshot of one priced item: names, category, current price, percent change, trust
 * score, market status and currency, plus optional range and display details.
 */
package ir.zaltebex.core.model

/**
 * Fields from trackableItemId on have defaults: one available source, watchlist and alerts
 * allowed, and every nullable extra null.
 */
data class HomePriceDto(
    val itemSlug:        String,
    val nameFa:          String,
    val nameEn:          String,
    val categorySlug:    String,
    val currentPrice:    Double,
    val changePercent:   Double,
    val trustScore:      Double,
    val marketStatus:    String,
    val currency:        String,
    val isDemo:          Boolean,
    val trackableItemId: String? = null,
    val itemType:        String? = null,
    val availableSourceCount: Int = 1,
    val minPrice:        Double? = null,
    val maxPrice:        Double? = null,
    val detailRoute:          String? = null,
    val canWatchlist:         Boolean = true,
    val canAlert:             Boolean = true,
    val presentation:         PricePresentationDto? = null,
    val currentPriceDisplay:  String? = null,
)
