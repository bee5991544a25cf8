/*
 * Suspending contract to save, read and clear one access token.
 */
package ir.zaltebex.core.storage

interface TokenStorage {
    suspend fun getAccessToken(): String?
    suspend fun saveAccessToken(token: String, expiresInSeconds: Int)
    suspend fun clear()
    suspend fun isLoggedIn(): Boolean
}
