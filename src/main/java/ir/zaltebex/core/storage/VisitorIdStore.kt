package ir.zaltebex.core.storage

import android.content.Context
import java.util.UUID

/**
 * Persists a Zaltebex-generated **analytics visitor ID** (UUID) in SharedPreferences.
 */
class VisitorIdStore(context: Context) : VisitorIdProvider {

    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getOrCreate(): String {
        val existing = prefs.getString(KEY_VISITOR_ID, null)
        // A blank stored value is treated as missing and gets replaced.
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_VISITOR_ID, fresh).apply()
        return fresh
    }

    /**
     * This never generates an ID. It returns null before the first getOrCreate and may return a
     * blank value.
     */
    fun get(): String? = prefs.getString(KEY_VISITOR_ID, null)

    /** Test hook — removes the stored visitor ID so a new one is generated. */
    fun clearForTests() {
        prefs.edit().remove(KEY_VISITOR_ID).apply()
    }

    companion object {
        private const val PREFS_NAME = "zaltebex_analytics"
        const val KEY_VISITOR_ID = "visitor_id"
    }
}
