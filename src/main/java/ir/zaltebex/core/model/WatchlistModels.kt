/*
 * Turns a WatchlistItemDto into values for the view: the id to remove it by, one summary line
 * whose parts are joined with " · ", and car checks that defer to DetailRoutes.
 */
package ir.zaltebex.core.model

/** Id used to remove the row: the trackable item id when set and not an empty GUID, else the price item id. */
fun WatchlistItemDto.removalId(): String =
    trackableItemId?.takeIf { it.isNotBlank() && !it.isEmptyGuid() }
        ?: priceItemId

fun WatchlistItemDto.formatMetaLine(): String {
    val currency = this.currency.orEmpty()
    // With more than one available source and both bounds set, a min/max range and a source count
    // replace the single price; a count of 1 falls through to the branch below.
    if (availableSourceCount != null && availableSourceCount > 1 &&
        minPrice != null && maxPrice != null
    ) {
        val parts = mutableListOf(
            "کمترین ${PriceFormatter.formatPrice(minPrice, currency)}",
            "بیشترین ${PriceFormatter.formatPrice(maxPrice, currency)}",
            "از ${PriceFormatter.formatNumber(availableSourceCount)} منبع",
        )
        if (activeAlertCount > 0) parts.add("${activeAlertCount} هشدار فعال")
        return parts.joinToString(" · ")
    }
    // Falls back to minPrice when currentPrice is null, and returns the unavailable text only when
    // presentation is also missing.
    val price = currentPrice ?: minPrice
    if (price == null && presentation == null) return "قیمت در دسترس نیست"

    val parts = mutableListOf<String>()
    // The presentation block may span several lines, which are flattened onto the same separator.
    parts += PriceFormatter.formatPresentationBlock(
        presentation, price, currency, currentPriceDisplay,
    ).replace("\n", " · ")
    changePercent?.let { parts += PriceFormatter.formatChangePercent(it) }
    availableSourceCount?.takeIf { it > 0 }?.let { n ->
        parts += "از ${PriceFormatter.formatNumber(n)} منبع"
    }
    if (activeAlertCount > 0) {
        parts += "${activeAlertCount} هشدار فعال"
    }
    return parts.joinToString(" · ")
}

/**
 * itemType takes precedence over trackableItemType when both are set.
 */
fun WatchlistItemDto.isCarItem(): Boolean =
    DetailRoutes.isCar(itemType ?: trackableItemType, detailRoute)

fun WatchlistItemDto.carVehicleId(): String? =
    DetailRoutes.carVehicleId(detailRoute)
