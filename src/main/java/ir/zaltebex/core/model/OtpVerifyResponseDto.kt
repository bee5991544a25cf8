package ir.zaltebex.core.model

/**
 * A known user gets a session. A new user gets no session but a registrationToken for the register
 * call.
 */
data class OtpVerifyResponseDto(
    val session: AuthSessionDto? = null,
    val registrationToken: String? = null,
)
