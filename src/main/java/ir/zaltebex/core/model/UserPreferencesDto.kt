/*
 * Immutable data class holding a user's notification on/off flags and marketing-consent fields.
 */
package ir.zaltebex.core.model

/**
 * Only priceAlertInAppEnabled has no default, so every construction must pass it.
 */
data class UserPreferencesDto(
    val priceAlertInAppEnabled: Boolean,
    val priceAlertPushEnabled: Boolean = true,
    val pushNotificationsEnabled: Boolean = true,
    val importantSmsAlertsEnabled: Boolean = false,
    val priceDropNotificationsEnabled: Boolean = true,
    val priceRiseNotificationsEnabled: Boolean = false,
    val targetPriceNotificationsEnabled: Boolean = true,
    val marketingConsent: Boolean = false,
    val marketingConsentAt: String? = null,
)
