package ir.zaltebex.core.model

/**
 * In the built entry, a null or non-positive price means unavailable, and a zero priceDiff becomes
 * a null change. For example, price 1200000000 with priceDiff 0.0 gives isAvailable true and
 * changeAmountToman null. Note that trim is filled from trimFa.
 */
fun CarPriceVehicleDto.toDomain(): CarPriceVehicle {
    // Without a Bama entry in pricesBySource, build one from the flat price fields
    val bama = pricesBySource?.bama ?: CarPriceBySourceDto(
        source = "Bama",
        marketPriceToman = price?.toLong(),
        factoryPriceToman = null,
        changeAmountToman = if (priceDiff == 0.0) null else priceDiff.toLong(),
        changePercent = null,
        availabilityStatus = if (price != null && price > 0) "Available" else "Unavailable",
        lastUpdatedAt = lastSeenAt,
        scrapedAt = null,
        sourceUpdatedAt = null,
        sourceUrl = null,
        isAvailable = price != null && price > 0,
    )

    // priceProvider keeps the raw companyDisplayName even when blank, while the display name falls
    // back to a fixed label.
    return CarPriceVehicle(
        id = id,
        brand = brand,
        brandFa = brandFa,
        model = model,
        modelFa = modelFa,
        trimFa = trimFa,
        trim = trimFa,
        modelYear = modelYear,
        price = price,
        priceDiff = priceDiff,
        priceDate = priceDate,
        companyDisplayName = companyDisplayName.ifBlank { "باما" },
        priceTypeDisplayName = priceTypeDisplayName,
        priceProvider = companyDisplayName,
        manufactureTypeDisplayName = manufactureTypeDisplayName,
        bamaPrice = bama,
        iranJibPrice = pricesBySource?.iranJib,
        trackableItemId = trackableItemId,
        priceSummary = priceSummary,
        canWatchlist = canWatchlist,
        canAlert = canAlert,
        isInWatchlist = isInWatchlist,
        activeAlertsCount = activeAlertsCount,
        sources = sources.orEmpty(),
    )
}

/**
 * Both counts go through PriceFormatter before being placed in a fixed Persian label.
 */
fun carPricesCountLabel(renderedCount: Int, totalCount: Int): String =
    "نمایش ${PriceFormatter.formatNumber(renderedCount)} از ${PriceFormatter.formatNumber(totalCount)} خودرو"

/**
 * Null when isUnavailable is set; otherwise minPrice, which may itself be null.
 */
fun TrackableItemPriceSummaryDto.displayMinPrice(): Double? =
    if (isUnavailable) null else minPrice

/**
 * Same rule as displayMinPrice, applied to maxPrice.
 */
fun TrackableItemPriceSummaryDto.displayMaxPrice(): Double? =
    if (isUnavailable) null else maxPrice

/**
 * A count of 2 gives true and 1 gives false; the result is always false when unavailable.
 */
fun TrackableItemPriceSummaryDto.isMultiSource(): Boolean =
    !isUnavailable && availableSourceCount > 1

/**
 * Prefers the minimum and falls back to the maximum, so it is null when unavailable.
 */
fun TrackableItemPriceSummaryDto.displayPrimaryPrice(): Double? =
    displayMinPrice() ?: displayMaxPrice()
