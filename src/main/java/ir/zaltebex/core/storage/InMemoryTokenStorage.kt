/*
 * Keeps the access token in one field, so it is lost with the instance; isLoggedIn is true exactly
 * while a token is held.
 */
package ir.zaltebex.core.storage

/** In-memory implementation of TokenStorage. */
class InMemoryTokenStorage : TokenStorage {
    private var token: String? = null

    override suspend fun getAccessToken(): String? = token

    override suspend fun saveAccessToken(token: String, expiresInSeconds: Int) {
        this.token = token
    }

    override suspend fun clear() {
        token = null
    }

    override suspend fun isLoggedIn(): Boolean = token != null
}
