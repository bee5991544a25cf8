/*
 * Wraps an item's price history points for one range and currency.
 */
package ir.zaltebex.core.model

data class PriceHistoryResponseDto(
    val itemSlug: String,
    val range: String,
    val currency: String,
    val points: List<PriceHistoryPointDto>,
    val isDemo: Boolean
)
