/*
 * Carries a user's id, shown phone, optional display name and verification flag.
 */
package ir.zaltebex.core.model

data class SessionUserDto(
    val id: String,
    val phoneDisplay: String,
    val displayName: String? = null,
    val isPhoneVerified: Boolean,
)
