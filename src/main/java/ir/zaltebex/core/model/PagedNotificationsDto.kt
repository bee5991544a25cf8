package ir.zaltebex.core.model

/**
 * One page of the user's notifications.
 */
data class PagedNotificationsDto(
    val items: List<NotificationDto>,
    val totalCount: Int,
    val page: Int,
    val pageSize: Int,
)
