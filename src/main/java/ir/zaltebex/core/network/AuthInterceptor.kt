/*
 * Adds a bearer Authorization header to each outgoing request, using the current access token from
 * storage.
 */
package ir.zaltebex.core.network

import ir.zaltebex.core.storage.TokenStorage
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenStorage: TokenStorage
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The storage read is a suspend call, so it blocks OkHttp's calling thread until it
        // returns.
        val token = runBlocking { tokenStorage.getAccessToken() }
        // A null or blank token sends the request unchanged.
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        return chain.proceed(request)
    }
}
