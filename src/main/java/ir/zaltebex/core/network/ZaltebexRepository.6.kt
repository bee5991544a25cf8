package ir.zaltebex.core.network

import ir.zaltebex.core.model.PagedNotificationsDto
import ir.zaltebex.core.model.PriceAlertDto
import ir.zaltebex.core.model.PriceAlertEventDto
import ir.zaltebex.core.model.UpdatePriceAlertRequest
import ir.zaltebex.core.model.UpdatePriceAlertStatusRequest

// Suspend calls that update and delete price alerts, read alert events, and page through notifications.
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> safeCall(block: suspend () -> T): Result<T>
class ZaltebexRepository(
    private val api: ZaltebexApiService
) {
    // ============================================================
    // ALERTS
    // ============================================================

    suspend fun updateAlert(alertId: String, request: UpdatePriceAlertRequest): Result<PriceAlertDto> =
        safeCall { api.updateAlert(alertId, request) }

    /**
     * Sends only the active flag wrapped in UpdatePriceAlertStatusRequest, so no other alert field
     * is sent, unlike updateAlert.
     */
    suspend fun updateAlertStatus(alertId: String, isActive: Boolean): Result<PriceAlertDto> =
        safeCall { api.updateAlertStatus(alertId, UpdatePriceAlertStatusRequest(isActive)) }

    /**
     * Success carries Unit, so callers can only check whether the call succeeded.
     */
    suspend fun deleteAlert(alertId: String): Result<Unit> =
        safeCall { api.deleteAlert(alertId) }

    /**
     * Takes no alert id, so events are not filtered per alert here.
     */
    suspend fun getAlertEvents(): Result<List<PriceAlertEventDto>> =
        safeCall { api.getAlertEvents() }

    // ============================================================
    // NOTIFICATIONS
    // ============================================================

    suspend fun getNotifications(
        page: Int = 1,
        pageSize: Int = 20
    ): Result<PagedNotificationsDto> = safeCall { api.getNotifications(page, pageSize) }
}
