/*
 * Holds alert cooldown limits in minutes and per-category quick percents.
 */
package ir.zaltebex.core.model

object AlertDefaults {
  const val MIN_COOLDOWN_MINUTES = 60
  const val MAX_COOLDOWN_MINUTES = 10080
  const val DEFAULT_COOLDOWN_MINUTES = 360

  /**
   * The slug is trimmed and lowercased first, so " Gold " gives 3.0, while null or unlisted slugs
   * give 5.0.
   */
  fun defaultQuickPercent(categorySlug: String?): Double = when (categorySlug?.trim()?.lowercase()) {
    "gold", "coin" -> 3.0
    "currency", "usdt" -> 2.0
    else -> 5.0
  }
}
