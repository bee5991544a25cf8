package ir.zaltebex.app

import android.net.Uri
import java.net.URI
import java.util.Locale

/**
 * Single source of truth for the Android PWA security boundary.
 *
 * The WebView may automatically load only the exact configured PWA
 * origin. Every other URL is never loaded inside the app WebView: HTTP(S) goes
 * to the user's browser, while unsupported schemes are blocked.
 */
object PwaUrlPolicy {
    enum class NavigationAction {
        ALLOW_IN_WEBVIEW,
        OPEN_IN_BROWSER,
        BLOCK,
    }

    fun isZaltebexPwaUrl(uri: Uri?): Boolean = isZaltebexPwaUrl(uri?.toString())

    fun isZaltebexPwaUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return runCatching {
            val candidate = URI(url)
            val allowed = URI(BuildConfig.PWA_BASE_URL.trim())
            val allowedHost = allowed.host
            val allowedScheme = allowed.scheme
            // Scheme, host and effective port must all match, while path and query are ignored. An
            // unparseable URL gives false.
            !allowedHost.isNullOrBlank() &&
                !allowedScheme.isNullOrBlank() &&
                candidate.scheme.equals(allowedScheme, ignoreCase = true) &&
                candidate.host.equals(allowedHost, ignoreCase = true) &&
                candidate.effectivePort == allowed.effectivePort
        }.getOrDefault(false)
    }

    private val URI.effectivePort: Int
        get() = if (port != -1) port else when (scheme?.lowercase(Locale.ROOT)) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }

    fun navigationAction(url: String?): NavigationAction = when {
        isZaltebexPwaUrl(url) -> NavigationAction.ALLOW_IN_WEBVIEW
        // A URL that cannot be parsed gets a null scheme and falls through to BLOCK.
        url.isNullOrBlank() -> NavigationAction.BLOCK
        else -> runCatching { URI(url).scheme?.lowercase(Locale.ROOT) }.getOrNull().let { scheme ->
            if (scheme == "http" || scheme == "https") NavigationAction.OPEN_IN_BROWSER else NavigationAction.BLOCK
        }
    }
}
