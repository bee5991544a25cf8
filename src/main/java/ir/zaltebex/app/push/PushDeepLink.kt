/*
 * isInternalRoute is the gate that the other helpers and both notification paths rely on. A route
 * must be a non-blank path starting with a single slash, with no scheme separator and no
 * backslash. toPwaUrl appends that path to the base URL and keeps the result only if the policy
 * accepts it, and parseAlertId extracts the UUID from alert routes.
 */
package ir.zaltebex.app.push

import ir.zaltebex.app.BuildConfig
import ir.zaltebex.app.PwaUrlPolicy

/**
 * Validates and maps push notification routes to PWA deep links under [PwaUrlPolicy] origins.
 */
object PushDeepLink {
    private val ALERT_ROUTE = Regex(
        "^/tracking/alerts/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$",
    )

    fun isInternalRoute(route: String?): Boolean {
        if (route.isNullOrBlank()) return false
        if (!route.startsWith("/")) return false
        if (route.startsWith("//")) return false
        if (route.contains("://")) return false
        if (route.contains('\\')) return false
        return true
    }

    fun toPwaUrl(route: String?, pwaBaseUrl: String = BuildConfig.PWA_BASE_URL): String? {
        if (!isInternalRoute(route)) return null
        // Trailing slashes on the base are stripped, so joining with a route that starts with a
        // slash yields exactly one slash between them.
        val url = pwaBaseUrl.trimEnd('/') + route
        return if (PwaUrlPolicy.isZaltebexPwaUrl(url)) url else null
    }

    fun parseAlertId(route: String?): String? {
        if (!isInternalRoute(route)) return null
        // Trimming can only remove trailing whitespace here, since a leading space already fails
        // the slash check.
        val match = ALERT_ROUTE.matchEntire(route!!.trim())
        return match?.groupValues?.getOrNull(1)
    }

    fun buildAlertRoute(alertId: String): String = "/tracking/alerts/$alertId"
}
