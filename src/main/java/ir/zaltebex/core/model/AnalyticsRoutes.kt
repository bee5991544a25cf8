/*
 * Analytics route strings: fixed screen names, plus builders that join a prefix to a trimmed
 * identifier.
 */
package ir.zaltebex.core.model

object AnalyticsRoutes {
    const val HOME = "home"
    const val SEARCH = "search"
    const val WATCHLIST = "watchlist"
    const val ALERTS = "alerts"
    const val CAR_PRICES = "car_prices"
    const val CATEGORIES = "categories"
    const val PROFILE = "profile"
    const val EDIT_PROFILE = "edit_profile"
    const val NOTIFICATIONS = "notifications"

    /**
     * Only the ends are trimmed: " tea " gives "category_detail/tea", and a blank slug gives
     * "category_detail/".
     */
    fun categoryDetail(slug: String) = "category_detail/${slug.trim()}"
    fun itemDetail(slug: String) = "item_detail/${slug.trim()}"
    fun carPriceDetail(vehicleId: String) = "car_price_detail/${vehicleId.trim()}"
    fun alertDetail(alertId: String) = "alert_detail/${alertId.trim()}"
}
