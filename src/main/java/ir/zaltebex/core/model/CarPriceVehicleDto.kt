/*
 * Holds one vehicle's price record together with optional tracking data, such as watchlist state,
 * alert count, per-source quotes and a price summary; nullable or defaulted fields cover data that
 * may be absent.
 */
package ir.zaltebex.core.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "class" is a Kotlin keyword, so Gson's SerializedName maps it onto vehicleClass.
 */
data class CarPriceVehicleDto(
    val id: String,
    val externalCarPriceId: Long,
    val brand: String,
    val brandFa: String,
    val model: String,
    val modelFa: String,
    val trimFa: String,
    val modelYear: Int,
    @SerializedName("class") val vehicleClass: String? = null,
    val price: Double? = null,
    val priceDiff: Double,
    val priceDate: String,
    val priceTypeDisplayName: String,
    val companyDisplayName: String,
    val manufactureTypeDisplayName: String,
    val status: String,
    val lastSeenAt: String,
    val pricesBySource: CarPriceBySourceCollectionDto? = null,
    val trackableItemId: String? = null,
    val priceSummary: TrackableItemPriceSummaryDto? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
    val isInWatchlist: Boolean? = null,
    val activeAlertsCount: Int? = null,
    val sources: List<TrackableItemSourceQuoteDto>? = null,
)
