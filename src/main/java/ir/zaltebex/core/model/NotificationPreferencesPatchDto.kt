/*
 * Holds optional notification and price-alert switches. Each defaults to null, so an instance can
 * carry only the flags a caller sets.
 */
package ir.zaltebex.core.model

data class NotificationPreferencesPatchDto(
    val pushNotificationsEnabled: Boolean? = null,
    val importantSmsAlertsEnabled: Boolean? = null,
    val priceDropNotificationsEnabled: Boolean? = null,
    val priceRiseNotificationsEnabled: Boolean? = null,
    val targetPriceNotificationsEnabled: Boolean? = null,
    val priceAlertInAppEnabled: Boolean? = null,
    val priceAlertPushEnabled: Boolean? = null
)
