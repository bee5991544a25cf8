/*
 * Holds the current user's account and profile data as an immutable value; the identity fields,
 * preferences and unread count are required, and all profile details are optional.
 */
package ir.zaltebex.core.model

/**
 * Omitted constructor arguments take these defaults: nullable fields become null, isPhoneVerified
 * becomes true, the three other flags become false and profileCompletionPercentage becomes 0.
 */
data class MeResponseDto(
    val id: String,
    val mobile: String,
    val name: String? = null,
    val phoneDisplay: String,
    val isPhoneVerified: Boolean = true,
    val createdAt: String,
    val registrationCompletedAt: String? = null,
    val referralCode: String? = null,
    val preferences: MePreferencesDto,
    val unreadNotificationCount: Int,
    val lastName: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val province: ProfileLocationDto? = null,
    val city: ProfileLocationDto? = null,
    val preferredCategories: List<ProfileCategoryDto>? = null,
    val usageGoals: List<String>? = null,
    val notificationPreferences: NotificationPreferencesDto? = null,
    val marketingConsent: Boolean = false,
    val profileCompletionPercentage: Int = 0,
    val registrationCompleted: Boolean = false,
    val avatarUploadSupported: Boolean = false
)
