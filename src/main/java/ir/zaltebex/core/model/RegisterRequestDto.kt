/*
 * Carries sign-up data where terms and privacy versions default to the shared constants and
 * platform defaults to "android".
 */
package ir.zaltebex.core.model

data class RegisterRequestDto(
    val registrationToken: String,
    val name: String,
    val acceptedTerms: Boolean,
    val referralCode: String? = null,
    val termsVersion: String = CURRENT_TERMS_VERSION,
    val privacyVersion: String = CURRENT_PRIVACY_VERSION,
    val platform: String = "android",
    val deviceId: String,
) {
    companion object {
        /**
         * Both constants are used as the versions a caller does not pass.
         */
        const val CURRENT_TERMS_VERSION = "1.0"
        const val CURRENT_PRIVACY_VERSION = "1.0"
    }
}
