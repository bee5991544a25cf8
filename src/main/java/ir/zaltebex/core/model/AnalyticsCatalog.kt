/*
 * Fixed analytics vocabulary: an Android platform tag, numeric limits named per field, and the
 * allowed event and feature names held as sets for membership checks.
 */
package ir.zaltebex.core.model

object AnalyticsCatalog {
    const val PLATFORM_ANDROID = "android"
    const val MAX_VISITOR_ID = 64
    const val MAX_ROUTE = 512
    const val MAX_FEATURE = 64
    const val MAX_SEARCH_QUERY = 500

    val EVENT_NAMES = setOf(
        "app_open",
        "page_view",
        "item_view",
        "category_view",
        "search",
        "feature_use"
    )

    val FEATURES = setOf(
        "search",
        "price_history",
        "watchlist",
        "price_alert",
        "notifications",
        "share"
    )
}
