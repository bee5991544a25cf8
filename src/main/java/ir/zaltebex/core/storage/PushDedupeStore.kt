/*
 * Remembers each non-blank notification id with the time it was first seen, so shouldDisplay
 * returns true once per id and false afterwards. After each new id the file is pruned by timestamp
 * to bound its size.
 */
package ir.zaltebex.core.storage

import android.content.Context

/** Deduplicates push notification IDs. */
class PushDedupeStore(context: Context) {
  private val prefs =
          context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun shouldDisplay(notificationId: String): Boolean {
    // Blank ids are never recorded, so they are always shown.
    if (notificationId.isBlank()) return true
    val key = "seen_$notificationId"
    if (prefs.contains(key)) return false
    prefs.edit().putLong(key, System.currentTimeMillis()).apply()
    pruneIfNeeded()
    return true
  }

  private fun pruneIfNeeded() {
    val all = prefs.all
    // Pruning starts once the file exceeds 200 entries and trims it back to 100, oldest first.
    if (all.size <= MAX_ENTRIES) return
    // Entries whose value is not a Long sort as 0 and go first. With 201 entries, the 101 oldest
    // keys are removed, leaving 100.
    val keysToRemove = all.entries.sortedBy { it.value as? Long ?: 0L }.take(all.size - 100).map { it.key }
    val editor = prefs.edit()
    keysToRemove.forEach { editor.remove(it) }
    editor.apply()
  }

  companion object {
    private const val PREFS_NAME = "zaltebex_push_dedupe"
    private const val MAX_ENTRIES = 200
  }
}
