package ir.zaltebex.app

import java.net.URI

/** Invariants for the WebView-shell release build. */
object ReleaseSecurityPolicy {
    const val PRODUCTION_PWA_BASE_URL = "https://app.market-tracker.example"
    const val PRODUCTION_PWA_HOST = "app.market-tracker.example"

    fun isAcceptableReleasePwaBaseUrl(url: String?, allowNonProduction: Boolean = false): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val uri = URI(url.trim())
            val scheme = uri.scheme
            // A non-https scheme returns false before the host check, even when allowNonProduction
            // is true.
            if (!scheme.equals("https", ignoreCase = true)) return false
            val host = uri.host
            // allowNonProduction skips only the host match, and a blank host still fails.
            !host.isNullOrBlank() &&
                (host.equals(PRODUCTION_PWA_HOST, ignoreCase = true) || allowNonProduction)
        }.getOrDefault(false)
    }

    /** false: release builds do not permit arbitrary cleartext traffic. */
    fun releaseAllowsArbitraryCleartext(): Boolean = false

    /** false: the release uses the WebView only. */
    fun requiresNativeFeatureScreen(): Boolean = false

    /** Web contents debugging is enabled only for debuggable builds. */
    fun shouldEnableWebContentsDebugging(isDebuggableBuild: Boolean): Boolean = isDebuggableBuild
}
