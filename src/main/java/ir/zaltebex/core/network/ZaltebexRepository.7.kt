package ir.zaltebex.core.network

import ir.zaltebex.core.model.MeResponseDto
import ir.zaltebex.core.model.UnreadCountDto
import ir.zaltebex.core.model.UpdateUserProfileRequest
import ir.zaltebex.core.model.UserProfileDto

// This file holds one part of the ZaltebexRepository class: the calls for notifications, profile and the current user.
// Members declared in other parts that this code uses:
//   private suspend fun <T> safeCall(block: suspend () -> T): Result<T>
class ZaltebexRepository(
    private val api: ZaltebexApiService,
) {

    suspend fun getMe(): Result<MeResponseDto> = safeCall { api.getMe() }

    suspend fun getUnreadNotificationCount(): Result<UnreadCountDto> = safeCall { api.getUnreadNotificationCount() }
    suspend fun markNotificationRead(notificationId: String): Result<Unit> = safeCall {
        api.markNotificationRead(notificationId)
        // Ending the block with Unit makes it yield Result<Unit> whatever the API call returns, so
        // the response body is dropped.
        Unit
    }
    suspend fun markAllNotificationsRead(): Result<Unit> = safeCall {
        api.markAllNotificationsRead()
        // As above, any response is discarded; callers learn only whether the call succeeded or
        // failed.
        Unit
    }

    // ── Profile ───────────────────────────────────────────────────────────────────
    suspend fun getProfile(): Result<UserProfileDto> = safeCall { api.getProfile() }
    suspend fun updateProfile(request: UpdateUserProfileRequest): Result<UserProfileDto> = safeCall { api.updateProfile(request) }
}
