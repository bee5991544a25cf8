/*
 * Carries optional price-alert setting changes; each field defaults to null.
 */
package ir.zaltebex.core.model

data class MePreferencesPatchDto(
    val priceAlertInAppEnabled: Boolean? = null,
    val priceAlertPushEnabled: Boolean? = null,
)
