package ir.zaltebex.core.network

import ir.zaltebex.core.storage.TokenStorage
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 by retrying the request once with a fresh bearer token. The refresh call itself and
 * a request that already got a 401 after a retry are never retried, so a failed refresh ends with
 * the 401 instead of a loop.
 */
class TokenRefreshAuthenticator(
    private val tokenStorage: TokenStorage,
    private val refreshCallback: suspend () -> String?,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        if (response.request.url.encodedPath.endsWith("/api/auth/refresh")) return null
        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        // One refresh at a time: a call that waited here finds the token another call already
        // stored and uses it instead of refreshing again.
        val token = synchronized(this) {
            runBlocking {
                tokenStorage.getAccessToken()?.takeIf { it.isNotBlank() && it != sentToken }
                    ?: refreshCallback()
            }
        }
        if (token.isNullOrBlank()) return null
        return response.request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
    }
}
