/*
 * Holds a profile update request whose fields are all nullable and default to null, so a caller
 * sets only what it passes; several values, like email, pair with a Boolean clear flag.
 */
package ir.zaltebex.core.model

/**
 * As a data class, copy() can build a variant of one request with a few fields changed.
 */
data class UpdateMeProfileRequest(
    val name: String? = null,
    val displayName: String? = null,
    val clearDisplayName: Boolean? = null,
    val preferences: MePreferencesPatchDto? = null,
    val lastName: String? = null,
    val clearLastName: Boolean? = null,
    val email: String? = null,
    val clearEmail: Boolean? = null,
    val provinceId: String? = null,
    val clearProvince: Boolean? = null,
    val cityId: String? = null,
    val clearCity: Boolean? = null,
    val preferredCategoryIds: List<String>? = null,
    val usageGoals: List<String>? = null,
    val notificationPreferences: NotificationPreferencesPatchDto? = null,
    val marketingConsent: Boolean? = null,
    val clearAvatar: Boolean? = null
)
