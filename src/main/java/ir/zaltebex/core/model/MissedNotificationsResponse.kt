/*
 * Pairs a list of missed notification items with a single cursor string.
 */
package ir.zaltebex.core.model

data class MissedNotificationsResponse(
    val items: List<MissedNotificationDto>,
    val serverCursor: String
)
