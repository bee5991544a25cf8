/*
 * Keeps an access token and its absolute expiry time in encrypted preferences, with keys and
 * values encrypted under an AES-256 master key. Saving records now plus the lifetime, and reading
 * wipes both entries once that time has passed, so isLoggedIn follows the same expiry rule.
 */
package ir.zaltebex.core.storage

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureTokenStorage(context: Context) : TokenStorage {
    private val prefs = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override suspend fun getAccessToken(): String? {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // A missing expiry reads as 0 and never expires; a token saved at 1,000,000 ms with 60 s
        // holds 1,060,000, and any read from then on clears it and returns null.
        if (expiresAt > 0 && System.currentTimeMillis() >= expiresAt) {
            clear()
            return null
        }
        return token
    }

    override suspend fun saveAccessToken(token: String, expiresInSeconds: Int) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInSeconds * 1000L)
            .apply()
    }

    override suspend fun clear() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_EXPIRES_AT).apply()
    }

    override suspend fun isLoggedIn(): Boolean = getAccessToken() != null

    companion object {
        private const val PREFS_NAME = "zaltebex_auth_secure"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_EXPIRES_AT = "expires_at"
    }
}
