/*
 * Carries phone, platform and device ID for an OTP request; mobile defaults to the phone value.
 */
package ir.zaltebex.core.model

data class OtpRequestDto(
    val phone: String? = null,
    val mobile: String? = phone,
    val platform: String = "android",
    val deviceId: String
)
