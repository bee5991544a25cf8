/*
 * Holds session state: an authentication flag, an optional user, and an optional expiry in
 * seconds.
 */
package ir.zaltebex.core.model

data class SessionResponseDto(
    val isAuthenticated: Boolean,
    val user: SessionUserDto? = null,
    val expiresInSeconds: Int? = null
)
