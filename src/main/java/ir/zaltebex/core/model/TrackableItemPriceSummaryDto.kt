/*
 * Summarizes an item's prices across sources, naming which source gave the minimum and the
 * maximum.
 */
package ir.zaltebex.core.model

/**
 * The defaults mean no data: zero sources, freshness unavailable and isUnavailable true.
 */
data class TrackableItemPriceSummaryDto(
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val averagePrice: Double? = null,
    val availableSourceCount: Int = 0,
    val totalSourceCount: Int = 0,
    val minPriceSource: String? = null,
    val maxPriceSource: String? = null,
    val lastUpdatedAt: String? = null,
    val freshnessStatus: String = "unavailable",
    val isUnavailable: Boolean = true,
)
