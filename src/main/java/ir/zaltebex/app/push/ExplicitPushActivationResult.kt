/*
 * Push is ready only when both the token and backend registration succeeded.
 */
package ir.zaltebex.app.push

data class ExplicitPushActivationResult(
    val fcmTokenObtained: Boolean,
    val backendRegistered: Boolean,
    val message: String? = null,
) {
    val pushReady: Boolean get() = fcmTokenObtained && backendRegistered
}
