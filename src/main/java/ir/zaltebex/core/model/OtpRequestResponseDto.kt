/*
 * Holds an OTP request reply: challenge ID, masked mobile, optional code, message and timestamps.
 * Absent timings default to zero seconds and success defaults to true.
 */
package ir.zaltebex.core.model

data class OtpRequestResponseDto(
    val challengeId: String? = null,
    val expiresInSeconds: Int = 0,
    val resendAfterSeconds: Int = 0,
    val maskedMobile: String? = null,
    val developmentCode: String? = null,
    val success: Boolean = true,
    val message: String? = null,
    val sentAt: String? = null,
    val expiresAt: String? = null,
    val resendAvailableAt: String? = null
)
