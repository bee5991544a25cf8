package ir.zaltebex.app

/**
 * WebView-first navigation contract.
 *
 * Normal interactions remain inside the PWA, and push taps are converted into
 * WebView navigation.
 */
object WebViewShellNavigation {
    enum class InitialAction {
        LOAD_PUSH_ROUTE,
        RESTORE_WEBVIEW_STATE,
        LOAD_PWA_HOME,
    }

    fun decideInitialLoad(
        validatedPushPwaUrl: String?,
        hasSavedInstanceState: Boolean,
    ): InitialAction = when {
        // A push URL takes priority over saved state, so a push tap during recreation opens its
        // route instead of restoring the old one.
        !validatedPushPwaUrl.isNullOrBlank() -> InitialAction.LOAD_PUSH_ROUTE
        hasSavedInstanceState -> InitialAction.RESTORE_WEBVIEW_STATE
        else -> InitialAction.LOAD_PWA_HOME
    }

    /**
     * Null or blank gives null, which means no navigation.
     */
    fun decideNewIntentNavigation(validatedPushPwaUrl: String?): String? =
        validatedPushPwaUrl?.takeIf { it.isNotBlank() }

    /** Permission state must never trigger automatic WebView reloads. */
    fun permissionResultTriggersNavigation(): Boolean = false

    /** Resuming must not reset the user's current screen. */
    fun resumeTriggersWebViewReload(): Boolean = false

    /** Returning from OS Settings must not reset the current WebView route. */
    fun settingsReturnTriggersWebViewReload(): Boolean = false
}
