/*
 * Filters app-open, page, category, item, search and feature events, drops back-to-back repeats,
 * and passes the rest to the replaceable sink. Each method trims and validates its input, builds a
 * key, and emits only when that key differs from the one last stored in its own volatile field.
 * Dedupe is therefore per event type and remembers only the latest key: A, B, A emits all three.
 * App open is sent at most once until resetForTests.
 */
package ir.zaltebex.core.network

import ir.zaltebex.core.model.AnalyticsCatalog

/**
 * Page/category/item/search/feature tracking helpers with dedupe.
 * Safe no-ops: failures are swallowed (same as [AnalyticsRepository]).
 */
object AnalyticsCoreTracking {
    private val guidRe = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    /**
     * Optional +98, 0098, 98 or 0 prefix, then 9 and nine digits; matched against the query after
     * spaces and hyphens are removed.
     */
    private val iranianMobileRe = Regex("^(\\+98|0098|98|0)?9\\d{9}$")

    @Volatile
    private var appOpenTracked = false
    @Volatile
    private var lastPageViewRoute: String? = null
    @Volatile
    private var lastCategoryViewKey: String? = null
    @Volatile
    private var lastItemViewKey: String? = null
    @Volatile
    private var lastSearchKey: String? = null
    @Volatile
    private var lastFeatureUseKey: String? = null

    /** Replace in tests to capture requests without real network. */
    @Volatile
    var sink: AnalyticsEventSink = defaultSink()

    fun trackAppOpenOnce() {
        if (appOpenTracked) return
        appOpenTracked = true
        emit(AnalyticsTrackRequest(eventName = "app_open"))
    }

    fun shouldTrackPageView(route: String): Boolean {
        val r = route.trim()
        if (r.isEmpty()) return false
        // After trimming, excludes exactly "login" and every route starting with "auth", so
        // "authors" is excluded too.
        return r != "login" && !r.startsWith("auth")
    }

    fun trackPageViewForRoute(route: String) {
        if (!shouldTrackPageView(route)) return
        // Dedupe compares the route as passed, untrimmed, and the event also carries it untrimmed,
        // so a whitespace-only difference counts as a new route.
        if (lastPageViewRoute == route) return
        lastPageViewRoute = route
        emit(AnalyticsTrackRequest(eventName = "page_view", route = route))
    }

    fun trackCategoryViewOnce(categoryId: String?, route: String?) {
        val id = categoryId?.trim().orEmpty()
        val r = route?.trim().orEmpty()
        // Needs a well-formed GUID and a non-blank route; otherwise nothing is emitted and the
        // stored key stays as it was.
        if (!isGuid(id) || r.isEmpty()) return
        val key = "$id:$r"
        if (lastCategoryViewKey == key) return
        lastCategoryViewKey = key
        emit(AnalyticsTrackRequest(eventName = "category_view", route = r, categoryId = id))
    }

    fun trackItemViewOnce(itemId: String?, route: String?, categoryId: String? = null) {
        val item = itemId?.trim().orEmpty()
        val r = route?.trim().orEmpty()
        if (!isGuid(item) || r.isEmpty()) return
        val key = "$item:$r"
        if (lastItemViewKey == key) return
        lastItemViewKey = key
        // An invalid category does not block the event and is sent as null. It is not part of the
        // dedupe key.
        val cat = categoryId?.trim()?.takeIf { isGuid(it) }
        emit(
            AnalyticsTrackRequest(
                eventName = "item_view",
                route = r,
                categoryId = cat,
                itemId = item,
            ),
        )
    }

    fun trackSearchOnce(searchQuery: String, searchResultsCount: Int, route: String? = null) {
        val q = searchQuery.trim()
        if (q.isEmpty() || isForbiddenSearchQuery(q)) return
        // A negative count drops the event, but zero results are still tracked.
        if (searchResultsCount < 0) return
        // A missing or blank route defaults to "search". For example, "shoes" with 0 results gives
        // key "shoes:0:search".
        val r = route?.trim()?.takeIf { it.isNotEmpty() } ?: "search"
        val key = "$q:$searchResultsCount:$r"
        if (lastSearchKey == key) return
        lastSearchKey = key
        emit(
            AnalyticsTrackRequest(
                eventName = "search",
                route = r,
                feature = "search",
                searchQuery = q,
                searchResultsCount = searchResultsCount,
            ),
        )
    }

    fun trackFeatureUseOnce(
        feature: String,
        route: String? = null,
        itemId: String? = null,
        categoryId: String? = null,
        dedupeKey: String? = null,
    ) {
        // Only catalog features pass. "search" is refused here because search usage is reported
        // through trackSearchOnce.
        if (feature !in AnalyticsCatalog.FEATURES || feature == "search") return
        val item = itemId?.trim()?.takeIf { isGuid(it) }
        val cat = categoryId?.trim()?.takeIf { isGuid(it) }
        val r = route?.trim()?.takeIf { it.isNotEmpty() }
        // A caller's dedupeKey replaces the default key. The default omits categoryId, so feature
        // "f" with no item or route yields "f::".
        val key = dedupeKey ?: "$feature:${item.orEmpty()}:${r.orEmpty()}"
        if (lastFeatureUseKey == key) return
        lastFeatureUseKey = key
        emit(
            AnalyticsTrackRequest(
                eventName = "feature_use",
                route = r,
                feature = feature,
                categoryId = cat,
                itemId = item,
            ),
        )
    }

    /**
     * Also restores the default sink, so a test sink does not carry over into later tests.
     */
    fun resetForTests() {
        appOpenTracked = false
        lastPageViewRoute = null
        lastCategoryViewKey = null
        lastItemViewKey = null
        lastSearchKey = null
        lastFeatureUseKey = null
        sink = defaultSink()
    }

    private fun emit(request: AnalyticsTrackRequest) {
        try {
            sink.track(request)
        } catch (_: Throwable) {
            // Fail-safe: never break UI.
        }
    }

    private fun isGuid(value: String): Boolean = guidRe.matches(value)

    private fun isForbiddenSearchQuery(value: String): Boolean {
        // For example, "0912 000-0000" becomes "09120000000", which matches the mobile pattern. A
        // query starting with the fixed prefix is also refused.
        val normalized = value.replace(Regex("[\\s-]"), "")
        if (normalized.startsWith("eyJ")) return true
        return iranianMobileRe.matches(normalized)
    }

    /**
     * Forwards every field unchanged to ApiClient.analytics().track and passes no occurredAt.
     */
    private fun defaultSink(): AnalyticsEventSink =
        AnalyticsEventSink { request ->
            ApiClient.analytics().track(
                eventName = request.eventName,
                route = request.route,
                categoryId = request.categoryId,
                itemId = request.itemId,
                feature = request.feature,
                searchQuery = request.searchQuery,
                searchResultsCount = request.searchResultsCount,
            )
        }
}
