/*
 * Robolectric tests of the app shell: the splash handoff, the WebView's navigation and back rules,
 * push routes given at launch or while open, state restoration, the first-run notification prompt
 * and the pure policy helpers behind them. The private helpers build launch intents and activities
 * so each test can drive MainActivity the way the system would. Assertions read Robolectric
 * shadows, such as the last URL passed to loadUrl and the activity starts recorded on the
 * application. Several tests call startedActivities() only to empty that record, so a later
 * single() or isEmpty() sees only the starts caused after that point.
 */
package ir.zaltebex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.work.WorkManager
import ir.zaltebex.app.push.NotificationPermissionPromptPolicy
import ir.zaltebex.app.push.NotificationPermissionPromptStore
import ir.zaltebex.app.push.NotificationReconciliationWorker
import ir.zaltebex.app.push.PushDeepLink
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.startedActivities
import ir.zaltebex.core.storage.PushRegistrationStatusStore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Each test gets a fresh Robolectric application; the app's start-up runs before the test body.
 */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL the shell is expected to load when there is no push route or the route is rejected.
     */
    private val home = BuildConfig.PWA_BASE_URL + "/"
    /**
     * An alert route whose last segment is a UUID; parseAlertId is expected to return that
     * segment.
     */
    private val alertRoute = "/tracking/alerts/0f8fad5b-d9cb-469f-a165-70867728950e"

    /**
     * A route of null is the plain launch that launchMain uses by default.
     */
    private fun pushIntent(route: String?) = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PUSH_ROUTE, route)

    /**
     * setup() drives the activity through create, start and resume; setup(saved) also passes the
     * bundle to onCreate, which simulates a recreation.
     */
    private fun launchMain(intent: Intent = pushIntent(null), saved: Bundle? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).let { if (saved == null) it.setup() else it.setup(saved) }

    private val MainActivity.webView: WebView get() = findViewById(R.id.webview)

    /**
     * This is the argument of the last loadUrl call, not the current history entry, so it stays
     * null or stale after a state restore.
     */
    private fun MainActivity.loadedUrl(): String? = shadowOf(webView).lastLoadedUrl

    /**
     * A main-frame GET with a user gesture, so that shouldOverrideUrlLoading can be called
     * directly without a real navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * No start is expected before MIN_SPLASH_MS, and after that the splash must start MainActivity
     * and finish. A splash destroyed early must start nothing, even after twice the delay.
     */
    @Test
    fun splashOpensMainActivityWhichLoadsPwaHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(View.LAYOUT_DIRECTION_RTL, splash.get().window.decorView.layoutDirection)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        ShadowLooper.idleMainLooper(SplashActivity.MIN_SPLASH_MS, TimeUnit.MILLISECONDS)
        val started = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(splash.get().isFinishing)
        assertEquals(home, launchMain(started).get().loadedUrl())

        // Clears the starts recorded so far, so the final check sees only those caused by the
        // early splash.
        startedActivities()
        val early = Robolectric.buildActivity(SplashActivity::class.java).setup()
        early.pause().stop().destroy()
        ShadowLooper.idleMainLooper(SplashActivity.MIN_SPLASH_MS * 2, TimeUnit.MILLISECONDS)
        assertTrue(startedActivities().none { it.component?.className == MainActivity::class.java.name })
    }

    /**
     * A return of false keeps the page in the WebView and true consumes it. An outside https link
     * must open ACTION_VIEW, while tel: and intent: links must be consumed with no activity
     * started.
     */
    @Test
    fun pwaLinksStayInWebViewOtherWebLinksOpenBrowserOtherSchemesBlocked() {
        val activity = launchMain().get()
        val client = activity.webView.webViewClient
        startedActivities()
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("${home}prices/gold")))
        assertTrue(startedActivities().isEmpty())
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/a")))
        val browser = startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://news.example/a", browser.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+989121234567")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://x#Intent;end")))
        assertTrue(startedActivities().isEmpty())
    }

    /**
     * With WebView history present, back must call goBack once and keep the activity. Without
     * history, back must finish it.
     */
    @Test
    fun backGoesBackInWebViewHistoryElseFinishes() {
        val activity = launchMain().get()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * The route at launch must load under the PWA base URL, and both push extras must be removed
     * from the intent afterwards.
     */
    @Test
    fun pushRouteAtLaunchLoadsThatPageAndRemovesExtrasBadRouteLoadsHome() {
        val launch = pushIntent(alertRoute).putExtra(MainActivity.EXTRA_ALERT_ID, "a1")
        val activity = launchMain(launch).get()
        assertEquals(BuildConfig.PWA_BASE_URL + alertRoute, activity.loadedUrl())
        assertFalse(activity.intent.hasExtra(MainActivity.EXTRA_PUSH_ROUTE))
        assertFalse(activity.intent.hasExtra(MainActivity.EXTRA_ALERT_ID))

        // Protocol-relative and absolute foreign routes must both fall back to home.
        assertEquals(home, launchMain(pushIntent("//evil.example/x")).get().loadedUrl())
        assertEquals(home, launchMain(pushIntent("https://evil.example/x")).get().loadedUrl())
    }

    /**
     * Redelivering the same Intent must not load again because its extras were consumed. A new
     * Intent with the same route counts as a new delivery and loads again.
     */
    @Test
    fun pushTapWhileOpenLoadsRouteOncePerDelivery() {
        val controller = launchMain()
        val activity = controller.get()
        val tap = pushIntent(alertRoute)
        controller.newIntent(tap)
        assertEquals(BuildConfig.PWA_BASE_URL + alertRoute, activity.loadedUrl())

        // Resets the page to home, so the next assertion can tell whether the route was loaded a
        // second time.
        activity.webView.loadUrl(home)
        controller.newIntent(tap) // the same delivery again: its extras were consumed
        assertEquals(home, activity.loadedUrl())
        controller.newIntent(pushIntent(alertRoute))
        assertEquals(BuildConfig.PWA_BASE_URL + alertRoute, activity.loadedUrl())
    }

    /**
     * A saved bundle alone must restore the WebView history. A push route given together with a
     * saved bundle must still load the route.
     */
    @Test
    fun recreationRestoresWebViewStateButPushRouteWins() {
        val first = launchMain()
        shadowOf(first.get().webView).pushEntryToHistory("${home}prices/gold")
        val saved = Bundle()
        first.saveInstanceState(saved)

        // webView.url is read here because a restore does not go through loadUrl.
        assertEquals("${home}prices/gold", launchMain(saved = saved).get().webView.url)

        val pushed = launchMain(pushIntent(alertRoute), saved).get()
        assertEquals(BuildConfig.PWA_BASE_URL + alertRoute, pushed.loadedUrl())
    }

    /**
     * The first launch must ask for the permission and store the prompted flag. A launch after a
     * denial must not ask. After the flag is cleared, a launch with the permission already granted
     * must not ask either.
     */
    @Test
    fun notificationPermissionAskedOnceEverOnFirstRun() {
        val first = launchMain().get()
        val ask = shadowOf(first).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.action)
        assertTrue(NotificationPermissionPromptStore(app).alreadyPrompted())

        // Denied (never granted): the next launch does not ask again.
        assertNull(shadowOf(launchMain().get()).nextStartedActivityForResult)

        NotificationPermissionPromptStore(app).clearForTests()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launchMain().get()).nextStartedActivityForResult)
    }

    /**
     * Checks what application start-up must leave behind: the price_alerts channel, exactly one
     * periodic reconciliation job, ApiClient on the build's API URL, and Firebase reported as
     * unavailable in this test setup.
     */
    @Test
    fun appStartWiresChannelWorkApiAndFirebaseStatus() {
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("price_alerts"))
        val periodic = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(NotificationReconciliationWorker.UNIQUE_PERIODIC).get()
        assertEquals(1, periodic.size)
        assertEquals(BuildConfig.API_BASE_URL, ApiClient.baseUrl())
        assertFalse(PushRegistrationStatusStore(app).isFirebaseAvailable())
    }

    /**
     * Any change of scheme, port or host suffix leads to the browser. Uppercase scheme and host
     * and an explicit :443 still count as the exact origin. Null and unparsable URLs are blocked.
     */
    @Test
    fun pwaUrlPolicyAllowsOnlyTheExactOrigin() {
        val host = BuildConfig.PWA_BASE_URL.removePrefix("https://")
        assertEquals(PwaUrlPolicy.NavigationAction.OPEN_IN_BROWSER, PwaUrlPolicy.navigationAction("http://$host/"))
        assertEquals(PwaUrlPolicy.NavigationAction.OPEN_IN_BROWSER, PwaUrlPolicy.navigationAction("https://$host:8443/"))
        assertEquals(PwaUrlPolicy.NavigationAction.OPEN_IN_BROWSER, PwaUrlPolicy.navigationAction("https://$host.evil.example/"))
        assertEquals(PwaUrlPolicy.NavigationAction.ALLOW_IN_WEBVIEW, PwaUrlPolicy.navigationAction("HTTPS://${host.uppercase()}:443/x"))
        assertEquals(PwaUrlPolicy.NavigationAction.BLOCK, PwaUrlPolicy.navigationAction(null))
        assertEquals(PwaUrlPolicy.NavigationAction.BLOCK, PwaUrlPolicy.navigationAction("https://bad host/"))
    }

    @Test
    fun pushDeepLinkAcceptsOnlySingleSlashPathsAndExactAlertIds() {
        // Rejected inputs: a backslash in the path, a route without a leading slash, a query that
        // carries a URL, and a base URL other than the built one.
        assertNull(PushDeepLink.toPwaUrl("/a\\b"))
        assertNull(PushDeepLink.toPwaUrl("tracking/alerts"))
        assertNull(PushDeepLink.toPwaUrl("/x?next=https://evil.example"))
        assertNull(PushDeepLink.toPwaUrl("/x", "https://other.example"))
        // parseAlertId accepts only the exact alert path ending in a UUID, so an extra segment or
        // a non-UUID id gives null.
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", PushDeepLink.parseAlertId(alertRoute))
        assertNull(PushDeepLink.parseAlertId("$alertRoute/edit"))
        assertNull(PushDeepLink.parseAlertId("/tracking/alerts/not-a-uuid"))
    }

    /**
     * Walkthrough: (1, blank) gives false and does not use up id 1, so (1, home) gives true. A
     * repeat of (1, home) gives false, and a new id 2 gives true again.
     */
    @Test
    fun pushIntentNavigationGuardNavigatesOncePerDeliveryId() {
        val guard = PushIntentNavigationGuard()
        assertFalse(guard.shouldNavigate(1, " "))
        assertTrue(guard.shouldNavigate(1, home))
        assertFalse(guard.shouldNavigate(1, home))
        assertTrue(guard.shouldNavigate(2, home))
    }

    /**
     * SDK 32 never asks. At SDK 33, the call asks only when the third argument is true.
     */
    @Test
    fun promptPolicyNeverAsksBelow33OrWithNotificationsOff() {
        assertFalse(NotificationPermissionPromptPolicy.shouldRequestRuntimePermission(32, false, true, false))
        assertFalse(NotificationPermissionPromptPolicy.shouldRequestRuntimePermission(33, false, false, false))
        assertTrue(NotificationPermissionPromptPolicy.shouldRequestRuntimePermission(33, false, true, false))
    }

    /**
     * The built URL passes, but its http form fails even with the second argument true. Another
     * origin passes only when the second argument is true. Debugging must be off for this build's
     * DEBUG value.
     */
    @Test
    fun releaseSecurityPolicyAcceptsTheBuiltPwaOriginOnly() {
        assertTrue(ReleaseSecurityPolicy.isAcceptableReleasePwaBaseUrl(BuildConfig.PWA_BASE_URL))
        assertFalse(ReleaseSecurityPolicy.isAcceptableReleasePwaBaseUrl(BuildConfig.PWA_BASE_URL.replace("https", "http"), true))
        assertFalse(ReleaseSecurityPolicy.isAcceptableReleasePwaBaseUrl("https://staging.example"))
        assertTrue(ReleaseSecurityPolicy.isAcceptableReleasePwaBaseUrl("https://staging.example", true))
        assertFalse(ReleaseSecurityPolicy.shouldEnableWebContentsDebugging(BuildConfig.DEBUG))
    }
}
