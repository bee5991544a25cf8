/*
 * Holds an access token, a refresh token and an expiry in seconds.
 */
package ir.zaltebex.core.model

data class AuthSessionDto(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Int
)
