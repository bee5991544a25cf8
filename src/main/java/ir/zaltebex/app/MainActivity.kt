/*
 * Hosts the PWA in one WebView and routes push-notification intents to a PWA URL built from the
 * push route extra; otherwise it restores saved WebView state or loads the PWA home. Launch and
 * new intents each get a fresh delivery id, and pushNavGuard checks that id and URL before any
 * push navigation. The page reaches native code through the ZaltebexNative bridge, which can
 * request notification permission and store or clear the access session after an origin check. The
 * automatic first-run prompt, explicit permission requests and the return from system settings all
 * lead to continueNativePushActivation or to a script that reports the effective permission state
 * back to the page.
 */
package ir.zaltebex.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import ir.zaltebex.app.push.ExplicitNativePushActivationPolicy
import ir.zaltebex.app.push.ExplicitNotificationPermissionAction
import ir.zaltebex.app.push.ExplicitNotificationPermissionPolicy
import ir.zaltebex.app.push.ExplicitPushActivationResult
import ir.zaltebex.app.push.NativeAccessSessionPolicy
import ir.zaltebex.app.push.NativeBridgeOriginGate
import ir.zaltebex.app.push.NativeNotificationPermissionSync
import ir.zaltebex.app.push.NotificationPermissionHelper
import ir.zaltebex.app.push.NotificationPermissionPromptPolicy
import ir.zaltebex.app.push.NotificationPermissionPromptStore
import ir.zaltebex.app.push.NotificationReconciliationWorker
import ir.zaltebex.app.push.PushDeepLink
import ir.zaltebex.app.push.PushDeviceRegistrar
import ir.zaltebex.core.network.ApiClient

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

/**
 * WebView shell for the PWA.
 *
 * Push deep-link: the `push_route` extra is resolved to a PWA URL.
 * Duplicate intent delivery is guarded with [PushIntentNavigationGuard].
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Goes up by one in onCreate and on each onNewIntent, so the first delivery gets id 1, the
     * next gets 2, and so on. Each navigation decision passes this id to pushNavGuard together
     * with the URL.
     */
    private var intentDeliveryId: Long = 0L
    /**
     * Keeps the automatic prompt check to at most one run per activity instance, even if the
     * posted check runs again.
     */
    private var notificationPermissionEvaluated: Boolean = false
    /**
     * Set only just before the app notification settings screen opens. onResume reads it once and
     * clears it, so only the first resume after that screen re-checks the permission.
     */
    private var awaitingNotificationSettingsReturn: Boolean = false
    /**
     * Both onCreate and onNewIntent ask this guard before loading a push URL, keyed by delivery id
     * and URL.
     */
    private val pushNavGuard = PushIntentNavigationGuard()

    // Called from the JS bridge thread; checks the current WebView origin on the UI thread.
    private fun awaitBridgeOriginAllowed(): Boolean {
        // The UI thread writes this and the bridge thread reads it. It starts false, so a check
        // that never runs counts as a denial.
        val allowed = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        runOnUiThread {
            try {
                allowed.set(
                    !isFinishing && NativeBridgeOriginGate.allowsBridgeAction(webView.url),
                )
            } finally {
                // Counting down in finally releases the waiting bridge thread even if reading the
                // URL throws.
                latch.countDown()
            }
        }
        // The await result is ignored. On a two-second timeout or an interrupt, the method returns
        // whatever was set by then, which is false unless the UI check finished.
        runCatching { latch.await(2, TimeUnit.SECONDS) }
        return allowed.get()
    }

    /**
     * Registered as a property initializer, because activity-result launchers must be registered
     * before the activity reaches STARTED. The automatic prompt and the explicit request share it.
     * A grant counts only if app-level notifications are also enabled, so granting the permission
     * with notifications switched off in settings still takes the else branch.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val effectivelyGranted =
                granted && NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (
                ExplicitNativePushActivationPolicy.shouldActivateAfterPermissionOrSettingsResult(
                    effectivelyGranted,
                )
            ) {
                // No activating feedback is requested here, unlike the return-from-settings and
                // already-enabled paths, which pass true.
                continueNativePushActivation(showActivatingFeedback = false)
            } else {
                notifyPwaNotificationPermissionChanged()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces right-to-left layout for the whole window, whatever the device locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        // The WebView must be configured, with the bridge and URL policy in place, before
        // applyInitialNavigation loads anything.
        configureWebView(webView)
        if (ReleaseSecurityPolicy.shouldEnableWebContentsDebugging(BuildConfig.DEBUG)) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Back steps through the WebView history first. Only when no history is left does it
        // finish the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )

        // Moves from 0 to 1 before the initial navigation, so the launch intent is checked under
        // its own id.
        intentDeliveryId = nextDeliveryId()
        applyInitialNavigation(savedInstanceState, intent)
        // Posted rather than called directly, so the prompt runs after onCreate returns and the
        // window is attached.
        window.decorView.post { maybeRequestNotificationPermission() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent as the activity's intent, so removing its push extras below also
        // affects what a later recreation reads.
        setIntent(intent)
        intentDeliveryId = nextDeliveryId()
        // When the decision returns null, the page already shown stays as it is.
        val pwaUrl =
            WebViewShellNavigation.decideNewIntentNavigation(resolvePushPwaUrl(intent))
                ?: return
        if (!pushNavGuard.shouldNavigate(intentDeliveryId, pwaUrl)) return
        // Removes the extras before loading, so the same intent, if read again, no longer resolves
        // to a push URL.
        consumePushExtras(intent)
        webView.loadUrl(pwaUrl)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the back/forward history into the bundle. The RESTORE_WEBVIEW_STATE branch reads
        // it back.
        webView.saveState(outState)
    }

    override fun onPause() {
        webView.onPause()
        // WebView cookies/session are persisted through CookieManager. Flush on app backgrounding so
        // cookie state survives process death without touching the token storage layer.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // The flag is cleared before the check, so later resumes don't repeat it.
        if (awaitingNotificationSettingsReturn) {
            awaitingNotificationSettingsReturn = false
            // Combines the SDK level, the runtime POST_NOTIFICATIONS grant and the app-level
            // notification switch, because the user may have changed either of the last two in
            // settings.
            val effectivelyGranted =
                NativeNotificationPermissionSync.isEffectivelyGranted(
                    Build.VERSION.SDK_INT,
                    NotificationPermissionHelper.hasPostNotificationsPermission(this),
                    NotificationManagerCompat.from(this).areNotificationsEnabled(),
                )
            if (
                ExplicitNativePushActivationPolicy.shouldActivateAfterPermissionOrSettingsResult(
                    effectivelyGranted,
                )
            ) {
                continueNativePushActivation(showActivatingFeedback = true)
            } else {
                notifyPwaNotificationPermissionChanged()
            }
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy()
        super.onDestroy()
    }

    private fun applyInitialNavigation(
        savedInstanceState: Bundle?,
        launchIntent: Intent,
    ) {
        val pwaUrl = resolvePushPwaUrl(launchIntent)
        // Chooses among three actions based on whether a push URL was resolved and whether saved
        // state exists.
        when (WebViewShellNavigation.decideInitialLoad(pwaUrl, savedInstanceState != null)) {
            WebViewShellNavigation.InitialAction.LOAD_PUSH_ROUTE -> {
                // The null check also gives the smart cast to String. If the guard refuses,
                // nothing is loaded in this branch.
                if (pwaUrl != null && pushNavGuard.shouldNavigate(intentDeliveryId, pwaUrl)) {
                    consumePushExtras(launchIntent)
                    webView.loadUrl(pwaUrl)
                }
            }
            WebViewShellNavigation.InitialAction.RESTORE_WEBVIEW_STATE -> {
                // restoreState returns null when it cannot restore, and the code then falls back
                // to the PWA home.
                val restored =
                    if (savedInstanceState != null) webView.restoreState(savedInstanceState) else null
                if (restored == null) {
                    webView.loadUrl(pwaHomeUrl())
                }
            }
            WebViewShellNavigation.InitialAction.LOAD_PWA_HOME -> {
                webView.loadUrl(pwaHomeUrl())
            }
        }
    }

    /**
     * Only computes the next id. The callers assign it back to intentDeliveryId.
     */
    private fun nextDeliveryId(): Long = intentDeliveryId + 1L

    private fun maybeRequestNotificationPermission() {
        if (notificationPermissionEvaluated || isFinishing) return
        // Set before the policy check, so a declined check is also not evaluated again.
        notificationPermissionEvaluated = true

        val promptStore = NotificationPermissionPromptStore(this)
        if (
            !NotificationPermissionPromptPolicy.shouldRequestRuntimePermission(
                sdkInt = Build.VERSION.SDK_INT,
                hasPostNotificationsPermission = NotificationPermissionHelper.hasPostNotificationsPermission(this),
                areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled(),
                alreadyPrompted = promptStore.alreadyPrompted(),
            )
        ) {
            return
        }

        // Recorded before launching, so the store notes the prompt even if no result comes back.
        // Later explicit requests read it as hasRequestedRuntimePermissionBefore.
        promptStore.markPrompted()
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun handleExplicitNotificationPermissionRequest() {
        if (isFinishing) return
        // Runs on the UI thread, posted by the bridge, so the origin can be read directly here
        // without the latch.
        if (!NativeBridgeOriginGate.allowsBridgeAction(webView.url)) return

        val currentSdk: Int = Build.VERSION.SDK_INT
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val promptStore = NotificationPermissionPromptStore(this)
        val action =
            ExplicitNotificationPermissionPolicy.decide(
                sdkInt = currentSdk,
                hasPostNotificationsPermission =
                    NotificationPermissionHelper.hasPostNotificationsPermission(this),
                areNotificationsEnabled = notificationsEnabled,
                shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ),
                hasRequestedRuntimePermissionBefore = promptStore.alreadyPrompted(),
            )
        // Logs only the SDK level, the switch state and the chosen action.
        Log.d(
            TAG_PUSH,
            "SDK=$currentSdk notificationsEnabled=$notificationsEnabled action=$action",
        )

        when (action) {
            ExplicitNotificationPermissionAction.NO_OP,
            ExplicitNotificationPermissionAction.NO_OP_ALREADY_ENABLED,
            ->
                if (ExplicitNativePushActivationPolicy.shouldContinueActivationImmediately(action)) {
                    continueNativePushActivation(showActivatingFeedback = true)
                }
            ExplicitNotificationPermissionAction.SHOW_RUNTIME_PERMISSION -> {
                promptStore.markPrompted()
                notificationPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS,
                )
            }
            ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS -> {
                // Set before opening settings so that the onResume on return re-evaluates the
                // permission.
                awaitingNotificationSettingsReturn = true
                NotificationPermissionHelper.openAppNotificationSettings(this)
            }
        }
    }

    private fun continueNativePushActivation(showActivatingFeedback: Boolean) {
        if (isFinishing) return

        // The callback checks isFinishing again, because the activity may have started finishing
        // by the time the result is delivered.
        PushDeviceRegistrar.activateExplicitly(this, BuildConfig.VERSION_NAME) { result ->
            if (isFinishing) return@activateExplicitly
            handleExplicitPushActivationResult(result)
        }
    }

    private fun handleExplicitPushActivationResult(result: ExplicitPushActivationResult) {
        // The page is told the current permission state whether activation succeeded or not.
        notifyPwaNotificationPermissionChanged()

        if (result.pushReady) {
            // Work is enqueued only when pushReady is true. Otherwise the log shows which step
            // fell short: the token or the backend registration.
            NotificationReconciliationWorker.enqueueOneTime(this)
        } else {
            Log.w(
                TAG_PUSH,
                "native push activation incomplete tokenAvailable=${result.fcmTokenObtained} registered=${result.backendRegistered} error=${result.message}",
            )
        }
    }

    private fun notifyPwaNotificationPermissionChanged() {
        // Covers calls made before onCreate assigns webView, and calls during finishing.
        if (!::webView.isInitialized || isFinishing) return

        val effectivelyGranted =
            NativeNotificationPermissionSync.isEffectivelyGranted(
                Build.VERSION.SDK_INT,
                NotificationPermissionHelper.hasPostNotificationsPermission(this),
                NotificationManagerCompat.from(this).areNotificationsEnabled(),
            )
        val state = NativeNotificationPermissionSync.stateFromGranted(effectivelyGranted)
        val script = NativeNotificationPermissionSync.buildOnPermissionChangedScript(state)
        // Posted to the WebView so the script runs on the UI thread. isFinishing is checked again
        // when it actually runs.
        webView.post {
            if (!isFinishing) {
                webView.evaluateJavascript(script, null)
            }
        }
    }

    private fun configureWebView(view: WebView) {
        // Cookies, including third-party ones, are accepted so the PWA session lives in
        // CookieManager, which onPause flushes.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
            // PWA navigation uses a single top-level WebView. Multi-window can introduce unexpected tabs/popups.
            @Suppress("DEPRECATION")
            setSupportMultipleWindows(false)
            // Defense-in-depth. Modern WebView may ignore some deprecated flags, but explicit settings reduce risk.
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            // Client-side Safe Browsing (best-effort; depends on WebView provider).
            safeBrowsingEnabled = true
        }
        view.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val urlString = request.url?.toString()
                    // Returning false lets the WebView load the URL itself. Returning true means
                    // the navigation was handled, either by opening it externally or by dropping
                    // it. A null request URL is passed to the policy as null.
                    return when (PwaUrlPolicy.navigationAction(urlString)) {
                        PwaUrlPolicy.NavigationAction.ALLOW_IN_WEBVIEW -> false
                        PwaUrlPolicy.NavigationAction.OPEN_IN_BROWSER -> {
                            // Hands the original Uri to whichever app handles ACTION_VIEW for it.
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            true
                        }
                        PwaUrlPolicy.NavigationAction.BLOCK -> true
                    }
                }
            }
        view.webChromeClient = WebChromeClient()
        // Every page loaded in this WebView sees the ZaltebexNative object, which is why each
        // bridge method checks the origin first.
        view.addJavascriptInterface(ZaltebexNativeBridge(), "ZaltebexNative")
    }

    /**
     * Trims all trailing slashes and then adds exactly one, so a base ending in "/pwa//" becomes
     * "/pwa/", and one without a slash gains it.
     */
    private fun pwaHomeUrl(): String = BuildConfig.PWA_BASE_URL.trimEnd('/') + "/"

    /**
     * An inner class, so its methods can read webView and the activity's state. The WebView calls
     * these methods on a background thread, not on the UI thread.
     */
    inner class ZaltebexNativeBridge {
        @JavascriptInterface
        fun requestNotificationPermission() {
            // Switches to the UI thread, where the origin is checked inside
            // handleExplicitNotificationPermissionRequest.
            runOnUiThread {
                handleExplicitNotificationPermissionRequest()
            }
        }

        /**
         * Persists the access session handed over by the PWA in the native token storage.
         *
         * SECURITY: never log tokens or headers.
         */
        @JavascriptInterface
        fun syncAccessSession(accessToken: String?, expiresInSeconds: Double) {
            // Blocks this bridge thread for up to two seconds while the UI thread checks the page
            // origin.
            if (!awaitBridgeOriginAllowed()) return
            // A null token becomes an empty string and goes through the same validity check as any
            // other value.
            val token = accessToken?.trim().orEmpty()
            // A null result marks the expiry as unusable, and the call is rejected together with
            // an invalid token.
            val expires = NativeAccessSessionPolicy.normalizeExpiresInSeconds(expiresInSeconds)
            if (!NativeAccessSessionPolicy.isValidAccessToken(token) || expires == null) {
                Log.w(TAG_PUSH, "syncAccessSession rejected: invalid token or expiry")
                return
            }
            // Blocks the bridge thread until the token is saved, so onAfterLogin, when set, runs
            // only after storage has finished.
            runBlocking {
                ApiClient.tokenStorage().saveAccessToken(token, expires)
            }
            ApiClient.onAfterLogin?.invoke()
        }

        @JavascriptInterface
        fun clearAccessSession() {
            // Same origin wait as syncAccessSession.
            if (!awaitBridgeOriginAllowed()) return
            // Blocks the bridge thread until the pre-logout hook and the clear have both finished.
            // A failing hook does not stop the clear.
            runBlocking {
                // Best-effort pre-logout hook first, then clear the local session.
                runCatching { ApiClient.onBeforeLogout?.invoke() }
                ApiClient.tokenStorage().clear()
            }
        }
    }

    companion object {
        /**
         * Read by resolvePushPwaUrl and removed by consumePushExtras, together with
         * EXTRA_ALERT_ID.
         */
        const val EXTRA_PUSH_ROUTE: String = "push_route"
        const val EXTRA_ALERT_ID: String = "alert_id"
        private const val TAG_PUSH: String = "ZaltebexPush"

        /**
         * A null intent or a missing extra passes a null route on to PushDeepLink.
         */
        fun resolvePushPwaUrl(intent: Intent?): String? =
            resolvePushPwaUrlFromRoute(intent?.getStringExtra(EXTRA_PUSH_ROUTE))

        fun resolvePushPwaUrlFromRoute(route: String?): String? = PushDeepLink.toPwaUrl(route)

        fun consumePushExtras(intent: Intent?) {
            // A null intent is ignored. Otherwise both push extras are removed in place, so any
            // later resolve on this intent finds no route.
            intent ?: return
            intent.removeExtra(EXTRA_PUSH_ROUTE)
            intent.removeExtra(EXTRA_ALERT_ID)
        }
    }
}
