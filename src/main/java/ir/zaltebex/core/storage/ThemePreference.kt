/*
 * Theme choices, stored by ThemePreferenceStore under their constant names.
 */
package ir.zaltebex.core.storage

enum class ThemePreference { Light, Dark, System }
