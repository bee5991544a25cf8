package ir.zaltebex.core.model

/** One page of the user's notifications. */
typealias PagedNotificationsDto = PagedResultDto<NotificationDto>
