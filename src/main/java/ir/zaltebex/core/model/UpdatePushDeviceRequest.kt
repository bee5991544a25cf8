/*
 * Holds push-device settings to change; all six properties are nullable and default to null.
 */
package ir.zaltebex.core.model

data class UpdatePushDeviceRequest(
    val fcmToken: String? = null,
    val deviceName: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val locale: String? = null,
    val notificationsEnabled: Boolean? = null
)
