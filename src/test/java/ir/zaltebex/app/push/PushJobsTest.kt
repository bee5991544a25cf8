/*
 * Robolectric tests of the push path against a fake backend. Before each test, ApiClient is
 * pointed at that test's Backend server. Each test then drives one entry point (the page's
 * JavaScript bridge, the FCM service, the reconciliation worker, the realtime client or the ack
 * helper) and checks the requests the server records and the notifications the shadow
 * NotificationManager holds. backend.take waits up to five seconds for a route. backend.count
 * sleeps first, so it also proves that something did not happen. After each test, the realtime
 * socket is stopped before the server shuts down.
 */
package ir.zaltebex.app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import ir.zaltebex.Backend
import ir.zaltebex.app.MainActivity
import ir.zaltebex.app.R
import ir.zaltebex.core.model.PendingAction
import ir.zaltebex.core.model.PendingActionType
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import ir.zaltebex.core.storage.PendingActionManager
import ir.zaltebex.core.storage.PendingRouteStore
import ir.zaltebex.core.storage.ReconciliationCursorStore
import ir.zaltebex.fakeFcmToken
import ir.zaltebex.idleUntil
import ir.zaltebex.json
import ir.zaltebex.pointAppAt
import ir.zaltebex.signIn
import ir.zaltebex.signedIn
import ir.zaltebex.startedActivities
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so every test gets its own started server
     * and its own queued answers.
     */
    private val backend = Backend()
    /**
     * Read through getOrCreate on each use, the same store that pointAppAt uses for ApiClient's
     * deviceId.
     */
    private val installationId get() = InstallationIdStore(app).getOrCreate()
    private val alertId = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val alertRoute = "/tracking/alerts/$alertId"
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val workManager get() = WorkManager.getInstance(app)

    /**
     * Must run before any ApiClient call in the test, or the requests would go to the built API
     * URL instead of the fake backend.
     */
    @Before
    fun pointAtBackend() = pointAppAt(backend)

    /**
     * stop() goes first so the client side closes its own socket before the server goes away.
     */
    @After
    fun shutDown() {
        NotificationRealtimeClient.stop()
        backend.server.shutdown()
    }

    /**
     * Empties the recorded starts left by launching, so a later single() or isEmpty() sees only
     * starts caused by the test.
     */
    private fun launchMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { startedActivities() }

    /**
     * Looks up the object registered under the name the page uses to reach native code.
     */
    private fun MainActivity.bridge() =
        shadowOf(findViewById<WebView>(R.id.webview)).getJavascriptInterface("ZaltebexNative") as MainActivity.ZaltebexNativeBridge

    private fun messagingService() = Robolectric.buildService(ZaltebexFirebaseMessagingService::class.java).create().get()

    /**
     * A message with data only: the id, route, title and body all travel in the data map.
     */
    private fun push(id: String, route: String) = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .setData(mapOf("notificationId" to id, "route" to route, "title" to "طلا", "body" to "قیمت از آستانه گذشت"))
        .build()

    /**
     * True only while the one-shot job is ENQUEUED. Tests cancel the job first so that earlier
     * work does not count.
     */
    private fun oneShotEnqueued() = workManager
        .getWorkInfosForUniqueWork(NotificationReconciliationWorker.UNIQUE_ONE_SHOT).get()
        .any { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Calls doWork directly, skipping WorkManager's scheduling, so the result and the requests can
     * be checked in order.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<NotificationReconciliationWorker>(app).build().doWork() }

    /**
     * A request from the page must open the system dialog. A granted result must register the
     * device and report 'granted' to the page. With notifications off, it must open app
     * notification settings instead. Once the page has left the PWA origin, it must start nothing.
     */
    @Test
    fun pwaPermissionRequestAsksThenActivatesPushAndTellsThePage() {
        signIn()
        fakeFcmToken("fcm-a8")
        // The first-run prompt stays out of the way: only the page's request asks.
        NotificationPermissionPromptStore(app).markPrompted()
        val activity = launchMain()
        // The flag set before launch is cleared again once the activity is up.
        NotificationPermissionPromptStore(app).clearForTests()
        activity.bridge().requestNotificationPermission()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.action)

        // Robolectric never answers the dialog, so the test grants the permission and delivers the
        // result itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(
            ask.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        val register = backend.take("POST /api/push/devices/register").json()
        assertEquals(installationId, register.getString("installationId"))
        assertEquals("fcm-a8", register.getString("fcmToken"))
        val webView = activity.findViewById<WebView>(R.id.webview)
        // The script runs after the registration, on work posted back to the main looper, so the
        // test waits for it.
        idleUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("var s='granted'"))

        startedActivities()
        // With notifications turned off, the same request must lead to the settings screen rather
        // than the dialog.
        notifications.setNotificationsEnabled(false)
        activity.bridge().requestNotificationPermission()
        val settings = startedActivities().single()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        webView.loadUrl("https://evil.example/")
        activity.bridge().requestNotificationPermission()
        assertTrue(startedActivities().isEmpty())
    }

    /**
     * A blank token or a zero expiry must not sign the user in. A valid pair must be saved and
     * must register the device with that bearer token. Once the page is on a foreign origin, a
     * token it sends must be ignored.
     */
    @Test
    fun syncAccessSessionSavesValidTokenAndRegistersDevice() {
        fakeFcmToken("fcm-a9")
        val activity = launchMain()
        activity.bridge().syncAccessSession(" ", 3600.0)
        activity.bridge().syncAccessSession("web-token", 0.0)
        assertFalse(signedIn())

        activity.bridge().syncAccessSession("web-token", 3600.0)
        assertEquals("web-token", runBlocking { ApiClient.tokenStorage().getAccessToken() })
        val register = backend.take("POST /api/push/devices/register")
        assertEquals("Bearer web-token", register.getHeader("Authorization"))
        assertTrue(register.body.readUtf8().contains("fcm-a9"))

        // Signed out first, so that signedIn() afterwards shows whether the foreign page's token
        // was saved.
        runBlocking { ApiClient.tokenStorage().clear() }
        activity.findViewById<WebView>(R.id.webview).loadUrl("https://evil.example/")
        activity.bridge().syncAccessSession("evil-token", 3600.0)
        assertFalse(signedIn())
    }

    /**
     * Clearing the session from the page must delete the device on the server and drop the pending
     * action, the pending route and the token.
     */
    @Test
    fun clearAccessSessionDeactivatesDeviceAndClearsLocalState() {
        signIn()
        PendingActionManager(app).save(PendingAction(PendingActionType.OPEN_ALERTS))
        PendingRouteStore(app).setPendingRoute("/tracking/alerts")
        launchMain().bridge().clearAccessSession()

        backend.take("DELETE /api/push/devices/$installationId")
        assertNull(PendingActionManager(app).peek())
        assertNull(PendingRouteStore(app).peek())
        assertFalse(signedIn())
    }

    /**
     * The first delivery must be acked as received and displayed and shown on the price channel,
     * with a tap that opens MainActivity carrying the route and the alert id.
     */
    @Test
    fun fcmMessageIsAckedShownOnceAndOpensItsRoute() {
        val service = messagingService()
        service.onMessageReceived(push("n1", alertRoute))
        backend.take("POST /api/notifications/n1/received")
        backend.take("POST /api/notifications/n1/displayed")
        val shown = notifications.allNotifications.single()
        assertEquals(PriceAlertNotificationChannel.CHANNEL_ID, shown.channelId)
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(alertRoute, tap.getStringExtra(MainActivity.EXTRA_PUSH_ROUTE))
        assertEquals(alertId, tap.getStringExtra(MainActivity.EXTRA_ALERT_ID))

        // After the notifications are cleared, a repeat of n1 must not be shown again, and n2 with
        // a foreign route must only be acked as received.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(push("n1", alertRoute))
        service.onMessageReceived(push("n2", "https://evil.example/x"))
        backend.take("POST /api/notifications/n2/received")
        assertTrue(notifications.allNotifications.isEmpty())
        // Each count waits 300 ms. The displayed ack from the first delivery was already taken, so
        // only new displayed acks would count here.
        assertEquals(0, backend.count("POST /api/notifications/n1/displayed") + backend.count("POST /api/notifications/n2/displayed"))
    }

    /**
     * A new token is first sent with PUT. When that returns 404, the device is registered again
     * using the FCM token from fakeFcmToken (fcm-a12), not the fresh-2 value passed to onNewToken.
     */
    @Test
    fun tokenRefreshUpdatesDeviceElseRegistersItAgain() {
        signIn()
        fakeFcmToken("fcm-a12")
        val service = messagingService()
        service.onNewToken("fresh-1")
        assertTrue(backend.take("PUT /api/push/devices/$installationId").body.readUtf8().contains("fresh-1"))

        backend.on("PUT /api/push/devices/$installationId", "{}", 404)
        service.onNewToken("fresh-2")
        backend.take("PUT /api/push/devices/$installationId")
        assertTrue(backend.take("POST /api/push/devices/register").body.readUtf8().contains("fcm-a12"))
    }

    @Test
    fun deletedMessagesStartOneTimeReconciliation() {
        // Clears any one-shot job first, so only onDeletedMessages can make the check pass.
        workManager.cancelUniqueWork(NotificationReconciliationWorker.UNIQUE_ONE_SHOT).result.get()
        messagingService().onDeletedMessages()
        assertTrue(oneShotEnqueued())
    }

    /**
     * When signed out, the worker succeeds and makes no call. The three answers are then used in
     * turn. In the first run, m1 has a foreign route and m2 has already expired. The second run
     * asks after cursor-1 and gets m1 again. The third run gets a 500 response.
     */
    @Test
    fun reconciliationShowsMissedNotificationsAndAdvancesCursor() {
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, backend.count("GET /api/notifications/missed"))

        signIn()
        val expired = Instant.now().minusSeconds(60)
        // A null expiresAt becomes JSON null; any other value is written as a quoted string.
        fun item(id: String, route: String, expiresAt: Any?) =
            """{"id":"$id","title":"t-$id","message":"m","type":"PriceAlert","route":"$route","priority":"High","createdAt":"2026-01-01T00:00:00Z","expiresAt":${expiresAt?.let { "\"$it\"" }},"serverCursor":"c-$id"}"""
        backend.on(
            "GET /api/notifications/missed",
            json("""{"items":[${item("m1", "https://evil.example", null)},${item("m2", alertRoute, expired)}],"serverCursor":"cursor-1"}"""),
            json("""{"items":[${item("m1", alertRoute, null)}],"serverCursor":"cursor-2"}"""),
            json("""{"code":"boom"}""", 500),
        )
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val first = backend.take("GET /api/notifications/missed").requestUrl!!
        assertEquals(installationId, first.queryParameter("installationId"))
        // The first run sends no after parameter, because no cursor has been stored yet.
        assertNull(first.queryParameter("after"))
        backend.take("POST /api/notifications/m1/received")
        backend.take("POST /api/notifications/m1/displayed")
        val shown = notifications.allNotifications.single()
        // m1's foreign route was replaced by /notifications rather than dropped; m2, already
        // expired, was not shown.
        assertEquals("/notifications", shadowOf(shown.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_PUSH_ROUTE))
        assertEquals("cursor-1", ReconciliationCursorStore(app).read())

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("cursor-1", backend.take("GET /api/notifications/missed").requestUrl!!.queryParameter("after"))
        backend.take("POST /api/notifications/m1/received")
        // The repeated m1 is acked as received but not displayed again. The expired m2 was never
        // acked in either run.
        assertEquals(0, backend.count("POST /api/notifications/m1/displayed") + backend.count("POST /api/notifications/m2/received"))
        assertEquals("cursor-2", ReconciliationCursorStore(app).read())

        // A server error must give retry and leave cursor-2 unchanged.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals("cursor-2", ReconciliationCursorStore(app).read())
    }

    /**
     * The socket must open only in the foreground and when signed in, and it must send the bearer
     * token. A server message must enqueue the one-shot job. After the move to the background, a
     * late message must enqueue nothing, and coming back while signed out must open no socket.
     */
    @Test
    fun realtimeChannelOpenOnlyInForegroundWhenSignedIn() {
        val serverSide = AtomicReference<WebSocket>()
        // Echoing the close completes the handshake, so the client side receives onClosed.
        backend.on("GET /api/notifications/realtime", MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = serverSide.set(webSocket)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        // Setting this registry to CREATED or STARTED is how the test moves the process out of or
        // into the foreground.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.CREATED
        signIn()
        // Still in the background, so this call must open nothing; the count check after it
        // confirms that.
        NotificationRealtimeClient.startIfForeground(app)

        process.currentState = Lifecycle.State.STARTED
        NotificationRealtimeClient.startIfForeground(app)
        assertEquals("Bearer session-token", backend.take("GET /api/notifications/realtime").getHeader("Authorization"))
        idleUntil { serverSide.get() != null }
        // Clears the one-shot job, so only the socket message can enqueue it.
        workManager.cancelUniqueWork(NotificationReconciliationWorker.UNIQUE_ONE_SHOT).result.get()
        serverSide.get().send("notification")
        idleUntil { oneShotEnqueued() }

        workManager.cancelUniqueWork(NotificationReconciliationWorker.UNIQUE_ONE_SHOT).result.get()
        // The late message below must be dropped; the listener ignores messages from any socket
        // other than the current one.
        process.currentState = Lifecycle.State.CREATED
        serverSide.get().send("late")
        assertEquals(0, backend.count("GET /api/notifications/realtime"))
        assertFalse(oneShotEnqueued())

        // startIfForeground returns when not logged in, so coming back to the foreground must make
        // no request.
        runBlocking { ApiClient.tokenStorage().clear() }
        process.currentState = Lifecycle.State.STARTED
        assertEquals(0, backend.count("GET /api/notifications/realtime"))
        // Leaves the process in the background, so no socket outlives this test.
        process.currentState = Lifecycle.State.CREATED
    }

    /**
     * A blank id must send nothing. A real id posts the installation id, the channel and a
     * timestamp that Instant.parse must accept.
     */
    @Test
    fun openedAckPostsInstallationChannelAndTimeBlankIdSendsNothing() {
        NotificationDeliveryAck.ackOpened(app, " ", "Firebase")
        NotificationDeliveryAck.ackOpened(app, "n9", "Firebase")
        val body = backend.take("POST /api/notifications/n9/opened").json()
        assertEquals(installationId, body.getString("installationId"))
        assertEquals("Firebase", body.getString("channel"))
        Instant.parse(body.getString("clientTimestamp"))
        // A blank id would show up as the %20 path segment.
        assertEquals(0, backend.count("POST /api/notifications/%20/opened"))
    }

    /**
     * Fixed cases of the five-argument decision. For example, (34, false, true, true, true) shows
     * the dialog, while the same call with the fourth argument false opens settings. Only the
     * already-enabled result lets activation continue at once.
     */
    @Test
    fun explicitPermissionPolicyPicksDialogSettingsOrContinue() {
        val decide = ExplicitNotificationPermissionPolicy::decide
        assertEquals(ExplicitNotificationPermissionAction.NO_OP_ALREADY_ENABLED, decide(32, false, true, false, true))
        assertEquals(ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS, decide(32, true, false, false, false))
        assertEquals(ExplicitNotificationPermissionAction.NO_OP, decide(34, true, true, false, true))
        assertEquals(ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS, decide(34, false, false, true, false))
        assertEquals(ExplicitNotificationPermissionAction.OPEN_APP_NOTIFICATION_SETTINGS, decide(34, false, true, false, true))
        assertEquals(ExplicitNotificationPermissionAction.SHOW_RUNTIME_PERMISSION, decide(34, false, true, true, true))
        assertTrue(ExplicitNativePushActivationPolicy.shouldContinueActivationImmediately(ExplicitNotificationPermissionAction.NO_OP_ALREADY_ENABLED))
        assertFalse(ExplicitNativePushActivationPolicy.shouldContinueActivationImmediately(ExplicitNotificationPermissionAction.SHOW_RUNTIME_PERMISSION))
    }

    /**
     * At SDK 34, only the second argument grants permission; at SDK 32, the third is enough. A
     * value containing a quote must make script building throw. Expiry values below 1, NaN or
     * infinity become null, and 3600.9 is cut down to 3600.
     */
    @Test
    fun permissionSyncAndAccessSessionRules() {
        assertFalse(NativeNotificationPermissionSync.isEffectivelyGranted(34, true, false))
        assertTrue(NativeNotificationPermissionSync.isEffectivelyGranted(32, false, true))
        assertFalse(NativeNotificationPermissionSync.isEffectivelyGranted(34, false, true))
        assertTrue(runCatching { NativeNotificationPermissionSync.buildOnPermissionChangedScript("x');alert(1);//") }.isFailure)

        assertNull(NativeAccessSessionPolicy.normalizeExpiresInSeconds(0.5))
        assertNull(NativeAccessSessionPolicy.normalizeExpiresInSeconds(Double.NaN))
        assertNull(NativeAccessSessionPolicy.normalizeExpiresInSeconds(Double.POSITIVE_INFINITY))
        assertEquals(3600, NativeAccessSessionPolicy.normalizeExpiresInSeconds(3600.9))
    }

    /**
     * With no FCM token, both flags are false. With a token but no session, only the first flag is
     * true. When signed in, a 500 followed by a 200 must succeed after two posts. A 503 on every
     * try must fail, with the code in the message.
     */
    @Test
    fun registrarRetriesRegistrationAndReportsEachFailure() = runBlocking {
        val noToken = PushDeviceRegistrar.activateExplicitlyNow(app, "0.1.1")
        assertEquals(ExplicitPushActivationResult(false, false, "FCM token unavailable"), noToken)

        fakeFcmToken("fcm-r")
        assertEquals(ExplicitPushActivationResult(true, false, "Not authenticated for push registration"), PushDeviceRegistrar.activateExplicitlyNow(app, "0.1.1"))

        signIn()
        backend.on("POST /api/push/devices/register", json("{}", 500), json("{}"))
        assertTrue(PushDeviceRegistrar.activateExplicitlyNow(app, "0.1.1").pushReady)
        // The call has already returned inside runBlocking, so a count with no wait is enough.
        assertEquals(2, backend.count("POST /api/push/devices/register", 0))

        backend.on("POST /api/push/devices/register", json("{}", 503))
        val failed = PushDeviceRegistrar.activateExplicitlyNow(app, "0.1.1")
        assertFalse(failed.backendRegistered)
        assertTrue(failed.message!!.contains("503"))
    }
}
