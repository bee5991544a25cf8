/*
 * Checks that an access token is non-blank and turns a server expiry into positive whole seconds
 * or null.
 */
package ir.zaltebex.app.push

object NativeAccessSessionPolicy {
    fun isValidAccessToken(accessToken: String?): Boolean =
        !accessToken.isNullOrBlank()

    fun normalizeExpiresInSeconds(expiresInSeconds: Double): Int? {
        if (expiresInSeconds.isInfinite() || expiresInSeconds.isNaN()) return null
        if (expiresInSeconds <= 0) return null
        val seconds = expiresInSeconds.toInt()
        // Fractions are truncated, so 0.5 becomes 0 and is rejected.
        return seconds.takeIf { it > 0 }
    }
}
