/*
 * Turns the native permission result into a granted or denied string and builds a script that
 * reports it to the web page.
 */
package ir.zaltebex.app.push

import android.os.Build

object NativeNotificationPermissionSync {
    const val STATE_GRANTED = "granted"
    const val STATE_DENIED = "denied"

    fun stateFromGranted(granted: Boolean): String =
        if (granted) STATE_GRANTED else STATE_DENIED

    fun buildOnPermissionChangedScript(state: String): String {
        // Only the two known states pass, so the value can be placed inside the script's quoted
        // literal.
        require(state == STATE_GRANTED || state == STATE_DENIED) {
            "Unsupported permission sync state: $state"
        }
        // Calls the page handler if it exists, otherwise stores the state on a global; errors are
        // swallowed.
        return """
            (function(){try{var s='$state';var a=window.ZaltebexNativeNotification;if(a&&typeof a.onPermissionChanged==='function'){a.onPermissionChanged(s);}else{window.__ZALTEBEX_NATIVE_NOTIFICATION_PERMISSION__=s;}}catch(e){}})();
        """.trimIndent()
    }

    fun isEffectivelyGranted(
        sdkInt: Int,
        hasPostNotificationsPermission: Boolean,
        areNotificationsEnabled: Boolean,
    ): Boolean {
        // The app switch overrides everything; below Android 13 it alone decides.
        if (!areNotificationsEnabled) return false
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) return true
        return hasPostNotificationsPermission
    }
}
