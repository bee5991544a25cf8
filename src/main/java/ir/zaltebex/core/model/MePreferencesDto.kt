/*
 * Holds the user's price-alert settings; push alerts default to enabled.
 */
package ir.zaltebex.core.model

data class MePreferencesDto(
    val priceAlertInAppEnabled: Boolean,
    val priceAlertPushEnabled: Boolean = true,
)
