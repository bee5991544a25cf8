/*
 * Keeps one random UUID in private SharedPreferences and returns it on later calls, so it lasts
 * across launches. get reads it without creating one. After clearForTests the next getOrCreate
 * makes a new ID.
 */
package ir.zaltebex.core.storage

import android.content.Context
import java.util.UUID

/** Generates or retrieves a stable installation ID for this device. */
class InstallationIdStore(context: Context) {
  private val prefs =
          context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun getOrCreate(): String {
    val existing = prefs.getString(KEY_INSTALLATION_ID, null)
    // A blank stored value counts as missing and is replaced with a new UUID.
    if (!existing.isNullOrBlank()) return existing
    val newId = UUID.randomUUID().toString()
    prefs.edit().putString(KEY_INSTALLATION_ID, newId).apply()
    return newId
  }

  fun get(): String? = prefs.getString(KEY_INSTALLATION_ID, null)

  fun clearForTests() {
    prefs.edit().remove(KEY_INSTALLATION_ID).apply()
  }

  companion object {
    private const val PREFS_NAME = "zaltebex_installation"
    const val KEY_INSTALLATION_ID = "installation_id"
  }
}
