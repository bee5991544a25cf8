@file:JvmName("DetailRoutesKt")

package ir.zaltebex.core.model

/**
 * Case-insensitive, so uppercase forms of this GUID also match.
 */
internal fun String.isEmptyGuid(): Boolean = equals("00000000-0000-0000-0000-000000000000", ignoreCase = true)
