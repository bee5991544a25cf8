/*
 * Five notification toggles; an instance built with no arguments turns on push, price-drop and
 * target-price alerts and leaves SMS and price-rise alerts off.
 */
package ir.zaltebex.core.model

data class NotificationPreferencesDto(
    val pushNotificationsEnabled: Boolean = true,
    val importantSmsAlertsEnabled: Boolean = false,
    val priceDropNotificationsEnabled: Boolean = true,
    val priceRiseNotificationsEnabled: Boolean = false,
    val targetPriceNotificationsEnabled: Boolean = true
)
