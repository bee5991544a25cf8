/*
 * Holds one fired price alert: its alert and item ids, trigger type, prices against the threshold,
 * message and timestamps.
 */
package ir.zaltebex.core.model

data class PriceAlertEventDto(
    val id: String,
    val alertId: String,
    val itemId: String,
    val itemSlug: String? = null,
    val nameFa: String? = null,
    val triggerType: String,
    val oldPrice: Double? = null,
    val currentPrice: Double,
    val thresholdValue: Double,
    val message: String,
    val createdAt: String,
    val readAt: String? = null
)
