/*
 * Notification permission states that a status check can report.
 */
package ir.zaltebex.app.push

enum class NotificationPermissionStatus {
    Granted,
    Denied,
    PermanentlyDenied,
    NotRequired,
    BlockedInSystemSettings,
}
