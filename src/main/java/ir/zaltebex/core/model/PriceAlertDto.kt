/*
 * Holds one price alert's identity, price and percent thresholds, timing fields and capability
 * flags as read-only properties, with defaults so callers can leave optional settings out.
 */
package ir.zaltebex.core.model

/**
 * The price and percent thresholds, lastTriggeredAt and updatedAt default to null, basePrice to
 * 0.0, and percentBase, cooldownMinutes and priceBasis to shared constants; as a data class,
 * equality and copy cover all 25 properties.
 */
data class PriceAlertDto(
    val id: String,
    val priceItemId: String,
    val priceItemSlug: String,
    val nameFa: String,
    val categorySlug: String = "",
    val title: String? = null,
    val isActive: Boolean,
    val quickAlertEnabled: Boolean = false,
    val quickAlertPercent: Double? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val minChangePercent: Double? = null,
    val maxChangePercent: Double? = null,
    val basePrice: Double = 0.0,
    val percentBase: String = AlertPercentBases.AT_ALERT_CREATION,
    val cooldownMinutes: Int = AlertDefaults.DEFAULT_COOLDOWN_MINUTES,
    val lastTriggeredAt: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,
    val trackableItemId: String? = null,
    val itemType: String? = null,
    val priceBasis: String = AlertPriceBases.DEFAULT,
    val detailRoute: String? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
)
