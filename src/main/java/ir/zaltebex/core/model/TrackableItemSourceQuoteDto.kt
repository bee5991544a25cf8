package ir.zaltebex.core.model

/**
 * One source's price for a trackable item; the price is null when the source has none.
 */
data class TrackableItemSourceQuoteDto(
    val source: String,
    val price: Double? = null,
    val currency: String? = null,
    val isAvailable: Boolean = false,
    val lastUpdatedAt: String? = null,
    val sourceUrl: String? = null,
)
