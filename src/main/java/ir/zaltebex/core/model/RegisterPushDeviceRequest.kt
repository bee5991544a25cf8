/*
 * Carries one device's push registration: installation id, platform and token, plus optional
 * device details and a notification flag.
 */
package ir.zaltebex.core.model

data class RegisterPushDeviceRequest(
    val installationId: String,
    val platform: String,
    val fcmToken: String,
    val deviceName: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val locale: String? = null,
    val notificationsEnabled: Boolean? = null,
)
