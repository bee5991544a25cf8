/*
 * Holds at most one route string in private SharedPreferences. setPendingRoute overwrites any
 * earlier route and peek reads it without removing it. consumePendingRoute returns it once and
 * removes it, so a second consume returns null.
 */
package ir.zaltebex.core.storage

import android.content.Context

/**
 * Stores a pending route.
 * Backed by SharedPreferences so it survives process death.
 */
class PendingRouteStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )

    fun setPendingRoute(route: String) {
        prefs.edit().putString(KEY_ROUTE, route).apply()
    }

    fun consumePendingRoute(): String? {
        val route = prefs.getString(KEY_ROUTE, null) ?: return null
        prefs.edit().remove(KEY_ROUTE).apply()
        return route
    }

    fun peek(): String? = prefs.getString(KEY_ROUTE, null)

    companion object {
        private const val PREFS_NAME = "zaltebex_pending_route"
        private const val KEY_ROUTE = "route"
    }
}
