/*
 * Carries an entered code with phone, device and optional challenge IDs; mobile defaults to phone.
 */
package ir.zaltebex.core.model

data class OtpVerifyDto(
    val phone: String? = null,
    val mobile: String? = phone,
    val code: String,
    val platform: String = "android",
    val deviceId: String,
    val challengeId: String? = null
)
