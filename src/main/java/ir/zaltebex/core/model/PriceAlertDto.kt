package ir.zaltebex.core.model

/**
 * Only id, priceItemId, priceItemSlug, nameFa, isActive and createdAt must be given; every other
 * field falls back to its default. Timestamps stay unparsed strings.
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
    val percentBase: String = "AtAlertCreation",
    val cooldownMinutes: Int = 360,
    val lastTriggeredAt: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,
    val trackableItemId: String? = null,
    val itemType: String? = null,
    val priceBasis: String = "min",
    val detailRoute: String? = null,
    val canWatchlist: Boolean = true,
    val canAlert: Boolean = true,
)
