/*
 * Holds one queued user action as an immutable value: its type, the optional item, vehicle or
 * trackable target, optional alert-draft fields, and binding and status data. The defaults for
 * creation time and action id are evaluated per construction, so each new instance gets the
 * current clock reading and a fresh random id. Changing a field means copying with new values.
 */
package ir.zaltebex.core.model

import java.util.UUID

data class PendingAction(
    val type: PendingActionType,
    val itemSlug: String? = null,
    val vehicleId: String? = null,
    val trackableItemId: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val quickAlertEnabled: Boolean? = null,
    val quickAlertPercent: Double? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val minChangePercent: Double? = null,
    val maxChangePercent: Double? = null,
    val priceBasis: String? = null,
    val isActive: Boolean? = null,
    /**
     * Client-side identifier, a random UUID unless given.
     */
    val actionId: String = UUID.randomUUID().toString(),
    /**
     * Anonymous device id, if any.
     */
    val anonymousDeviceId: String? = null,
    /**
     * Id of the user the action is bound to, if any.
     */
    val boundUserId: String? = null,
    val status: PendingActionStatus = PendingActionStatus.PENDING
) {
    /**
     * True if any of the eight alert fields is non-null, even if only one is set (for example
     * minPrice = 100.0); false when all are null. The target ids are not checked.
     */
    fun hasAlertDraft(): Boolean {
        return quickAlertEnabled != null ||
            quickAlertPercent != null ||
            minPrice != null ||
            maxPrice != null ||
            minChangePercent != null ||
            maxChangePercent != null ||
            priceBasis != null ||
            isActive != null
    }
}
