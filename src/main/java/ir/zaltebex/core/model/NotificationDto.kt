/*
 * Holds one notification's id, title, message, type, read flag and creation time, all as strings
 * except the flag.
 */
package ir.zaltebex.core.model

data class NotificationDto(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val isRead: Boolean,
    val createdAt: String
)
