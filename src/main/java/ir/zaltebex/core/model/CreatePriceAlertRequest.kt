/*
 * Holds the input for creating a price alert; every field is nullable.
 */
package ir.zaltebex.core.model

/**
 * Fields left unset stay null, except priceBasis, quickAlertEnabled, cooldownMinutes and isActive,
 * which take defaults.
 */
data class CreatePriceAlertRequest(
    val itemSlug: String? = null,
    val itemId: String? = null,
    val trackableItemId: String? = null,
    val itemType: String? = null,
    val priceBasis: String? = AlertPriceBases.DEFAULT,
    val title: String? = null,
    val quickAlertEnabled: Boolean? = true,
    val quickAlertPercent: Double? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val minChangePercent: Double? = null,
    val maxChangePercent: Double? = null,
    val cooldownMinutes: Int? = AlertDefaults.DEFAULT_COOLDOWN_MINUTES,
    val isActive: Boolean? = true
)
