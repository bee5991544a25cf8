/*
 * Decides whether push activation goes ahead now or waits for the result of a permission dialog or
 * settings screen.
 */
package ir.zaltebex.app.push

object ExplicitNativePushActivationPolicy {
    /**
     * Both no-op actions continue at once; actions that send the user to a dialog or settings
     * defer activation.
     */
    fun shouldContinueActivationImmediately(action: ExplicitNotificationPermissionAction): Boolean = when (action) {
        ExplicitNotificationPermissionAction.NO_OP,
        ExplicitNotificationPermissionAction.NO_OP_ALREADY_ENABLED -> true
        ExplicitNotificationPermissionAction.SHOW_RUNTIME_PERMISSION,
        ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS -> false
    }

    fun shouldActivateAfterPermissionOrSettingsResult(effectivelyGranted: Boolean): Boolean =
        effectivelyGranted
}
