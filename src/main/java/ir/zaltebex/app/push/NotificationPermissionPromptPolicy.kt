/*
 * Allows an automatic runtime prompt only on Android 13 or later, when the permission is missing,
 * app notifications are on and no earlier prompt was recorded.
 */
package ir.zaltebex.app.push

import android.os.Build

object NotificationPermissionPromptPolicy {
    fun shouldRequestRuntimePermission(
        sdkInt: Int,
        hasPostNotificationsPermission: Boolean,
        areNotificationsEnabled: Boolean,
        alreadyPrompted: Boolean,
    ): Boolean {
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) return false
        if (hasPostNotificationsPermission) return false
        if (!areNotificationsEnabled) return false
        return !alreadyPrompted
    }
}
