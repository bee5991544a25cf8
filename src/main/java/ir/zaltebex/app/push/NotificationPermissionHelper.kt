/*
 * Reads the live notification permission state from the system and opens the matching settings
 * screens. The status method combines the SDK level, the runtime permission and the app
 * notification switch into one status. The caller supplies whether a denial is permanent, because
 * the code here cannot detect it.
 */
package ir.zaltebex.app.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object NotificationPermissionHelper {
    fun status(
        context: Context,
        permanentlyDenied: Boolean = false,
    ): NotificationPermissionStatus {
        // Before Android 13 there is no runtime permission, so the app switch alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationPermissionStatus.Granted
            } else {
                NotificationPermissionStatus.BlockedInSystemSettings
            }
        }

        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            // A granted permission can still be blocked when the user turns off notifications for
            // the app.
            return if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                NotificationPermissionStatus.Granted
            } else {
                NotificationPermissionStatus.BlockedInSystemSettings
            }
        }

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return NotificationPermissionStatus.BlockedInSystemSettings
        }

        // Permanent denial comes only from the caller's flag, which defaults to false.
        return if (permanentlyDenied) {
            NotificationPermissionStatus.PermanentlyDenied
        } else {
            NotificationPermissionStatus.Denied
        }
    }

    fun hasPostNotificationsPermission(context: Context): Boolean {
        // Older versions need no runtime grant, so the method reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun openAppNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // This flag is needed when the context is not an activity; without it, startActivity
            // from such a context fails.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
