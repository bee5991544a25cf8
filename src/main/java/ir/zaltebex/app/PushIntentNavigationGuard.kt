package ir.zaltebex.app

/**
 * Guards against navigating twice for the same push delivery.
 *
 * The delivery id is used (not only the route) so that the same /dashboard route
 * can be opened again for a different push delivery.
 */
class PushIntentNavigationGuard {
    private var lastConsumedDeliveryId: Long? = null

    fun shouldNavigate(deliveryId: Long, validatedPushPwaUrl: String?): Boolean {
        if (validatedPushPwaUrl.isNullOrBlank()) return false
        // Only the latest id is kept, so an id repeated after a different one navigates again.
        if (lastConsumedDeliveryId == deliveryId) return false
        lastConsumedDeliveryId = deliveryId
        return true
    }
}
