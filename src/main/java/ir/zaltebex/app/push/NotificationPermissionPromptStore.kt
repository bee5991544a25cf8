/*
 * Stores in private preferences whether the notification prompt was shown; the flag reads false
 * until markPrompted runs.
 */
package ir.zaltebex.app.push

import android.content.Context
import android.content.SharedPreferences

class NotificationPermissionPromptStore(context: Context) {
    /**
     * Uses the application context so the store keeps no reference to an activity.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun alreadyPrompted(): Boolean = prefs.getBoolean(KEY_PROMPTED, false)

    fun markPrompted() {
        // apply writes to disk asynchronously, but later reads see the new value at once.
        prefs.edit().putBoolean(KEY_PROMPTED, true).apply()
    }

    /** Clears all stored prompt state (for tests). */
    fun clearForTests() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "zaltebex_notification_permission"
        private const val KEY_PROMPTED = "post_notifications_prompted"
    }
}
