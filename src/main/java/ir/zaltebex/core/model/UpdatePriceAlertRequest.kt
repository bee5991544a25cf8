/*
 * Holds price-alert settings to change; every property has a default, so callers name only the
 * ones they set.
 */
package ir.zaltebex.core.model

data class UpdatePriceAlertRequest(
    val title: String? = null,
    val isActive: Boolean? = null,
    val quickAlertEnabled: Boolean? = null,
    val quickAlertPercent: Double? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val minChangePercent: Double? = null,
    val maxChangePercent: Double? = null,
    val cooldownMinutes: Int? = null,
    val clearMinPrice: Boolean = false,
    val clearMaxPrice: Boolean = false,
    val clearMinChangePercent: Boolean = false,
    val clearMaxChangePercent: Boolean = false
)
