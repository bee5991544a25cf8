/*
 * Maps the SDK level, permission grant, app notification switch and prompt history to the next
 * step for an explicit enable request; the checks run in a fixed order, so the first match wins.
 */
package ir.zaltebex.app.push

import android.os.Build

object ExplicitNotificationPermissionPolicy {
    fun decide(
        sdkInt: Int,
        hasPostNotificationsPermission: Boolean,
        areNotificationsEnabled: Boolean,
        shouldShowRequestPermissionRationale: Boolean,
        hasRequestedRuntimePermissionBefore: Boolean,
    ): ExplicitNotificationPermissionAction {
        // Below Android 13 there is no runtime permission, so only the app switch matters.
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            return if (areNotificationsEnabled) {
                ExplicitNotificationPermissionAction.NO_OP_ALREADY_ENABLED
            } else {
                ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS
            }
        }

        if (hasPostNotificationsPermission && areNotificationsEnabled) {
            return ExplicitNotificationPermissionAction.NO_OP
        }

        if (!areNotificationsEnabled) {
            return ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS
        }

        // No rationale after an earlier request is treated as a denial the dialog cannot reverse.
        // For example, sdk 33, not granted, enabled, no rationale, requested before gives
        // settings.
        if (!shouldShowRequestPermissionRationale && hasRequestedRuntimePermissionBefore) {
            return ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS
        }

        return ExplicitNotificationPermissionAction.SHOW_RUNTIME_PERMISSION
    }
}
