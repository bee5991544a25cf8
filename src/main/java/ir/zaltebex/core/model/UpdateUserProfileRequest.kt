/*
 * Holds a partial user-profile update whose fields all default to null, so a caller sets only the
 * fields it means to send.
 */
package ir.zaltebex.core.model

/**
 * Five text fields each pair with a Boolean clear flag, while the avatar has only clearAvatar and
 * no value field here.
 */
data class UpdateUserProfileRequest(
    val displayName: String? = null,
    val clearDisplayName: Boolean? = null,
    val preferences: UserPreferencesPatchDto? = null,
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
    val clearAvatar: Boolean? = null,
)
