package ir.zaltebex.core.network

import ir.zaltebex.core.model.AuthTokensResponseDto
import ir.zaltebex.core.model.OtpVerifyResponseDto
import ir.zaltebex.core.model.RegisterRequestDto
import ir.zaltebex.core.model.SessionResponseDto
import ir.zaltebex.core.model.WatchlistItemDto
import ir.zaltebex.core.storage.TokenStorage
import java.net.CookieManager

/**
 * Account calls: registering, refreshing the session, logging out, reading the
 * current session and reading the watchlist. Each call runs through safeCall.
 */
class ZaltebexRepository(
    private val api: ZaltebexApiService,
    private val tokenStorage: TokenStorage,
    private val cookieManager: CookieManager,
    private val deviceId: String,
) {
    /**
     * Registers the account, sending this device's deviceId along, and stores
     * the access token of the returned session.
     */
    suspend fun register(
        registrationToken: String,
        name: String,
        acceptedTerms: Boolean,
        referralCode: String?,
    ): Result<OtpVerifyResponseDto> {
        val result = safeCall {
            // A blank referral code is sent as null rather than as an empty or whitespace string.
            val response = api.register(
                RegisterRequestDto(
                    registrationToken = registrationToken,
                    displayName = name,
                    acceptedTerms = acceptedTerms,
                    referralCode = referralCode?.takeIf { it.isNotBlank() },
                    deviceId = deviceId,
                )
            )
            // A response without a session throws here, so no access token is stored and the
            // response is not returned.
            val session = response.session
                ?: error("Registration response did not include a session.")
            tokenStorage.saveAccessToken(session.accessToken, session.expiresInSeconds)
            response
        }
        // Runs the post-login hook only once registration has succeeded.
        if (result.isSuccess) ApiClient.onAfterLogin?.invoke()
        return result
    }

    /** Refreshes the session and stores the new access token. */
    suspend fun refreshSession(): Result<AuthTokensResponseDto> = safeCall {
        val response = api.refresh()
        // If the refresh call throws, this line is not reached and the previously stored token
        // stays as it was.
        tokenStorage.saveAccessToken(response.accessToken, response.expiresInSeconds)
        response
    }

    /**
     * Logs out all sessions on the server, then clears the local access token
     * and cookies.
     */
    suspend fun logout(): Result<Unit> = safeCall {
        // A failing pre-logout hook does not stop the logout.
        runCatching { ApiClient.onBeforeLogout?.invoke() }
        // The server logout runs before local cleanup: if it throws, the stored token and cookies
        // are left in place.
        api.logoutAll()
        tokenStorage.clear()
        cookieManager.cookieStore.removeAll()
    }

    suspend fun getSession(): Result<SessionResponseDto> = safeCall { api.session() }

    suspend fun getWatchlist(): Result<List<WatchlistItemDto>> = safeCall { api.getWatchlist() }

}
