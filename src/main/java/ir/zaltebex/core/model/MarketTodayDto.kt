/*
 * Holds a market snapshot: price counts, highlighted prices, an optional insight or fallback
 * message, and a demo flag.
 */
package ir.zaltebex.core.model

/**
 * The stale, rising and falling counts default to zero when omitted.
 */
data class MarketTodayDto(
    val generatedAt: String,
    val totalTrackedItems: Int,
    val itemsWithPrices: Int,
    val suspiciousCount: Int,
    val volatileCount: Int,
    val staleCount: Int = 0,
    val risingCount: Int = 0,
    val fallingCount: Int = 0,
    val highlights: List<HomePriceDto>,
    val isDemo: Boolean,
    val insight: MarketInsightSnippetDto? = null,
    val insightFallbackMessage: String? = null,
)
