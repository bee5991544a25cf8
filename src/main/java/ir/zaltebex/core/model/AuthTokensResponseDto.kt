/*
 * Access token with optional refresh token, lifetime in seconds and optional user.
 */
package ir.zaltebex.core.model

data class AuthTokensResponseDto(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Int,
    val user: SessionUserDto? = null,
)
