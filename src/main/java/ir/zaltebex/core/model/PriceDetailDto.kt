/*
 * Bundles one item's identity, aggregated price, recent history, source quotes and watchlist or
 * alert state.
 */
package ir.zaltebex.core.model

/**
 * Every field has a default, so an instance built without arguments counts as available, watchable
 * and alertable.
 */
data class PriceDetailDto(
    val item: PriceDetailItemDto? = null,
    val price: AggregatedPriceDto? = null,
    val recentHistory: List<PriceHistoryPointDto> = emptyList(),
    val isOnWatchlist: Boolean? = null,
    val sourceName: String? = null,
    val sourceUpdatedAt: String? = null,
    val isUnavailable: Boolean = false,
    val trackableItemId: String? = null,
    val itemType: String? = null,
    val priceSummary: TrackableItemPriceSummaryDto? = null,
    val sources: List<TrackableItemSourceQuoteDto>? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
    val activeAlertsCount: Int? = null,
)
