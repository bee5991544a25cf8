/*
 * Immutable data class for a user profile that embeds a full UserPreferencesDto plus location,
 * category and completion fields.
 */
package ir.zaltebex.core.model

/**
 * The first six fields except displayName have no default and must be passed; the rest default to
 * null, zero or false.
 */
data class UserProfileDto(
    val id: String,
    val phoneDisplay: String,
    val displayName: String? = null,
    val createdAt: String,
    val preferences: UserPreferencesDto,
    val unreadNotificationCount: Int,
    val lastName: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val province: ProfileLocationDto? = null,
    val city: ProfileLocationDto? = null,
    val preferredCategories: List<ProfileCategoryDto>? = null,
    val usageGoals: List<String>? = null,
    val profileCompletionPercentage: Int = 0,
    val registrationCompleted: Boolean = false,
    val avatarUploadSupported: Boolean = false,
)
