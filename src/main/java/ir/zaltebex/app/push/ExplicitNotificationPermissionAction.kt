/*
 * Lists the next steps the explicit permission policy can choose for a user's enable request.
 */
package ir.zaltebex.app.push

enum class ExplicitNotificationPermissionAction {
    NO_OP,
    NO_OP_ALREADY_ENABLED,
    SHOW_RUNTIME_PERMISSION,
    OPEN_APP_NOTIFICATION_SETTINGS,
}
