/*
 * Keeps a single server cursor string in private SharedPreferences. write replaces it, and read
 * returns the last written value, or null before the first write.
 */
package ir.zaltebex.core.storage

import android.content.Context

class ReconciliationCursorStore(context: Context) {
  private val prefs =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun read(): String? = prefs.getString(KEY_CURSOR, null)

  fun write(cursor: String) {
    prefs.edit().putString(KEY_CURSOR, cursor).apply()
  }

  companion object {
    private const val PREFS_NAME = "zaltebex_notification_reconcile"
    private const val KEY_CURSOR = "server_cursor"
  }
}
