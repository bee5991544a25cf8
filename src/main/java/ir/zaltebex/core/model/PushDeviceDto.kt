/*
 * Describes one registered push installation: its platform, optional device and locale details,
 * active and notification flags, and timestamps kept as strings.
 */
package ir.zaltebex.core.model

data class PushDeviceDto(
    val id: String,
    val installationId: String,
    val platform: String,
    val deviceName: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val locale: String? = null,
    val isActive: Boolean,
    val notificationsEnabled: Boolean,
    val lastSeenAt: String,
    val tokenUpdatedAt: String,
    val createdAt: String
)
