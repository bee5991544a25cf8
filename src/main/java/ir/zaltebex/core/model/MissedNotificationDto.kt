/*
 * One notification record; only route and expiresAt are optional, both defaulting to null.
 */
package ir.zaltebex.core.model

data class MissedNotificationDto(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val route: String? = null,
    val priority: String,
    val createdAt: String,
    val expiresAt: String? = null,
    val serverCursor: String
)
