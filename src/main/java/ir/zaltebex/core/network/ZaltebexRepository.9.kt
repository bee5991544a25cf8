package ir.zaltebex.core.network

import ir.zaltebex.core.model.NotificationAckRequest
import ir.zaltebex.core.model.PushDeviceDto
import ir.zaltebex.core.model.PushDeviceListDto
import ir.zaltebex.core.model.UpdatePushDeviceRequest

/**
 * Each method forwards its arguments unchanged to the matching api call inside safeCall, so blank
 * or duplicate ids are not checked here.
 */
class ZaltebexRepository(private val api: ZaltebexApiService) {

    // ---- Push ----

    // Push delivery devices, addressed by installation id.
    suspend fun updatePushDevice(installationId: String, request: UpdatePushDeviceRequest) =
        safeCall { api.updatePushDevice(installationId, request) }
    suspend fun deactivatePushDevice(installationId: String) =
        safeCall { api.deactivatePushDevice(installationId) }
    /**
     * Takes no installation id, unlike the other device calls.
     */
    suspend fun listPushDevices() =
        safeCall { api.listPushDevices() }
    // App-open/heartbeat for this device.
    suspend fun heartbeatPushDevice(installationId: String) =
        safeCall { api.heartbeatPushDevice(installationId) }

    // Received/displayed acknowledgements for a delivered notification.
    suspend fun ackNotificationReceived(notificationId: String, request: NotificationAckRequest) =
        safeCall { api.ackNotificationReceived(notificationId, request) }
    /**
     * Uses the same request type as the received acknowledgement.
     */
    suspend fun ackNotificationDisplayed(notificationId: String, request: NotificationAckRequest) =
        safeCall { api.ackNotificationDisplayed(notificationId, request) }

}
