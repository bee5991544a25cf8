/*
 * Holds one vehicle's identity and pricing as an immutable value, with each naming field paired
 * with a second variant, and per-source prices alongside watchlist and alert state.
 */
package ir.zaltebex.core.model

/**
 * As a data class, equality and copy() cover every constructor field. price and both per-source
 * prices may be null, and the last seven fields have defaults, so callers may leave them out.
 */
data class CarPriceVehicle(
    val id: String,
    val brand: String,
    val brandFa: String,
    val model: String,
    val modelFa: String,
    val trim: String,
    val trimFa: String,
    val modelYear: Int,
    val price: Double?,
    val priceDiff: Double,
    val priceDate: String,
    val priceProvider: String,
    val priceTypeDisplayName: String,
    val companyDisplayName: String,
    val manufactureTypeDisplayName: String,
    val bamaPrice: CarPriceBySourceDto?,
    val iranJibPrice: CarPriceBySourceDto?,
    val trackableItemId: String? = null,
    val priceSummary: TrackableItemPriceSummaryDto? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
    val isInWatchlist: Boolean? = null,
    val activeAlertsCount: Int? = null,
    val sources: List<TrackableItemSourceQuoteDto> = emptyList(),
)
