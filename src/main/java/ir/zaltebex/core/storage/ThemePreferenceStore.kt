/*
 * Saves one theme choice by its enum name in private app preferences and reads it back.
 */
package ir.zaltebex.core.storage

import android.content.Context

/**
 * User's theme choice persisted in plain SharedPreferences.
 */
class ThemePreferenceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing entry gives System, and a stored name that matches no constant makes valueOf
     * throw, which also falls back to System.
     */
    fun get(): ThemePreference =
        runCatching { ThemePreference.valueOf(prefs.getString(KEY, ThemePreference.System.name) ?: ThemePreference.System.name) }
            .getOrDefault(ThemePreference.System)

    fun set(preference: ThemePreference) {
        prefs.edit().putString(KEY, preference.name).apply()
    }

    companion object {
        private const val PREFS = "zaltebex_theme"
        private const val KEY = "preference"
    }
}
