/*
 * Records push registration state in private SharedPreferences: a registered flag with its time,
 * the last error text, and whether the push service is available. A successful registration or a
 * clear also drops the last error.
 */
package ir.zaltebex.core.storage

import android.content.Context

/** Lightweight local status for push registration. */
class PushRegistrationStatusStore(context: Context) {
  private val prefs =
          context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun markRegistered() {
    prefs
            .edit()
            .putBoolean(KEY_REGISTERED, true)
            .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply()
  }

  fun markError(message: String?) {
    // Messages are cut to 240 characters; null stores no error text.
    prefs.edit().putString(KEY_LAST_ERROR, message?.take(240)).apply()
  }

  fun markCleared() {
    // Keeps registered_at, so lastRegisteredAt still reports the earlier registration after
    // clearing.
    prefs.edit().putBoolean(KEY_REGISTERED, false).remove(KEY_LAST_ERROR).apply()
  }

  fun setFirebaseAvailable(available: Boolean) {
    prefs.edit().putBoolean(KEY_FIREBASE_AVAILABLE, available).apply()
  }

  /**
   * Defaults to true until setFirebaseAvailable has stored a value.
   */
  fun isFirebaseAvailable(): Boolean = prefs.getBoolean(KEY_FIREBASE_AVAILABLE, true)

  fun isRegistered(): Boolean = prefs.getBoolean(KEY_REGISTERED, false)

  fun lastError(): String? = prefs.getString(KEY_LAST_ERROR, null)

  fun lastRegisteredAt(): Long? {
    val value = prefs.getLong(KEY_REGISTERED_AT, 0L)
    // An absent or non-positive timestamp is reported as null.
    return if (value <= 0L) null else value
  }

  companion object {
    private const val PREFS_NAME = "zaltebex_push_status"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_REGISTERED_AT = "registered_at"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_FIREBASE_AVAILABLE = "firebase_available"
  }
}
