/*
 * Drives the repository from ApiClient against a local HTTP backend and checks, for each endpoint,
 * the method and path hit, the query string and JSON body sent, and how the reply is decoded.
 * Before each test, ApiClient.init points the shared client at that backend with a fixed device id
 * and visitor id. After each test, the server is shut down. Most cases go through call: queue a
 * reply, run the suspend call blocking, unwrap the Result, then read back the recorded request.
 * Later tests cover session cookies and token refresh, mapping of transport and HTTP failures to
 * ZaltebexApiException kinds, analytics payload rules, and TokenRefreshAuthenticator on its own.
 */
package ir.zaltebex.core.network

import ir.zaltebex.Backend
import ir.zaltebex.core.model.CarPricesQuery
import ir.zaltebex.core.model.CreatePriceAlertRequest
import ir.zaltebex.core.model.NotificationAckRequest
import ir.zaltebex.core.model.RegisterPushDeviceRequest
import ir.zaltebex.core.model.UpdateMeProfileRequest
import ir.zaltebex.core.model.UpdatePriceAlertRequest
import ir.zaltebex.core.model.UpdatePushDeviceRequest
import ir.zaltebex.core.model.UpdateUserProfileRequest
import ir.zaltebex.core.model.toDomain
import ir.zaltebex.core.storage.InMemoryTokenStorage
import ir.zaltebex.core.storage.InMemoryVisitorIdStore
import ir.zaltebex.json
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.CookieManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own backend.
     */
    private val backend = Backend()
    /**
     * A getter rather than a stored value, so the repository is looked up again after
     * ApiClient.init is called a second time.
     */
    private val repo get() = ApiClient.repository()
    /**
     * Reads the stored access token afresh on every access, so assertions see the state after the
     * preceding call.
     */
    private val token get() = runBlocking { ApiClient.tokenStorage().getAccessToken() }

    /**
     * These fixed ids are what later assertions expect in the OTP request body and in analytics
     * payloads.
     */
    @Before
    fun pointAtBackend() = ApiClient.init(baseUrl = backend.url, deviceId = "device-1", visitorIdStore = InMemoryVisitorIdStore("visitor-1"))

    @After
    fun shutDown() = backend.server.shutdown()

    /** Answers [route] with [body], makes the call, and hands back its value and the request sent. */
    private fun <T> call(route: String, body: String, block: suspend ZaltebexRepository.() -> Result<T>): Pair<T, RecordedRequest> {
        // The reply is queued first because the call below runs to completion before returning.
        backend.on(route, body)
        // getOrThrow makes a failed Result fail the test with its own exception rather than a null
        // value.
        val value = runBlocking { repo.block() }.getOrThrow()
        // The request is taken only after the call, once the backend has recorded it.
        return value to backend.take(route)
    }

    /**
     * The cast throws if the call succeeded or failed with another exception type, so reaching an
     * assertion proves the call failed with a ZaltebexApiException.
     */
    private fun failure(block: suspend ZaltebexRepository.() -> Result<*>) =
        runBlocking { repo.block() }.exceptionOrNull() as ZaltebexApiException

    /**
     * A two-item array reused for every list endpoint whose items are only checked by slug,
     * itemSlug or id.
     */
    private val two = """[{"slug":"gold","itemSlug":"gold","id":"1"},{"slug":"usd","itemSlug":"usd","id":"2"}]"""

    @Test
    fun priceEndpoints() {
        assertEquals(listOf("gold", "usd"), call("GET /api/public/prices/home", two) { getHomePrices() }.first.map { it.itemSlug })
        assertEquals(2, call("GET /api/public/market/today", """{"totalTrackedItems":9,"highlights":$two}""") { getMarketToday() }.first.highlights.size)
        assertEquals(listOf("gold", "usd"), call("GET /api/public/trending", two) { getTrending() }.first.map { it.itemSlug })
        assertEquals(listOf("gold", "usd"), call("GET /api/public/categories", two) { getCategories() }.first.map { it.slug })
        assertEquals(listOf("gold", "usd"), call("GET /api/public/categories/coin/items", two) { getCategoryItems("coin") }.first.map { it.slug })

        val (page, request) = call("GET /api/public/categories/coin/prices", """{"items":$two,"totalCount":42,"page":1,"pageSize":20}""") { getCategoryPrices("coin") }
        assertEquals(listOf("gold", "usd"), page.items.map { it.slug })
        assertEquals(42, page.totalCount)
        // With no arguments, category prices ask for the first page of 20 sorted by demand, with
        // the parameters in exactly this order.
        assertEquals("page=1&pageSize=20&sort=demand_desc", request.requestUrl!!.query)

        val detail = """{"item":{"slug":"gold"},"recentHistory":[{"price":1.0},{"price":2.0}]}"""
        assertEquals("gold", call("GET /api/public/prices/gold", detail) { getPriceDetail("gold") }.first.item!!.slug)
        assertEquals(2, call("GET /api/prices/items/7", detail) { getPriceDetailById("7") }.first.recentHistory.size)
        assertEquals("gold", call("GET /api/prices/items/by-slug/gold", detail) { getPriceDetailBySlug("gold") }.first.item!!.slug)
        val (history, historyRequest) = call("GET /api/public/prices/gold/history", """{"itemSlug":"gold","points":[{"price":1.0},{"price":2.0}]}""") { getPriceHistory("gold") }
        assertEquals(listOf(1.0, 2.0), history.points.map { it.price })
        // Price history defaults to a 7d range.
        assertEquals("7d", historyRequest.requestUrl!!.queryParameter("range"))
    }

    @Test
    fun search() {
        val (result, request) = call("GET /api/public/search", """{"query":"سکه","totalCount":2,"groups":[{"categorySlug":"coin","items":$two},{"categorySlug":"gold","items":[]}]}""") { search("سکه") }
        // requestUrl decodes the query, so the Persian search text is compared as sent before
        // encoding.
        assertEquals("سکه", request.requestUrl!!.queryParameter("q"))
        assertEquals(listOf("coin", "gold"), result.groups.map { it.categorySlug })
    }

    @Test
    fun carPricesFiltersVehicleAndDomainMapping() {
        val names = """"brand":"Peugeot","brandFa":"پژو","model":"207","modelFa":"۲۰۷","priceDate":"1402/01/01","priceTypeDisplayName":"بازار","manufactureTypeDisplayName":"داخلی""""
        val flat = """{$names,"id":"v1","trimFa":"تیپ ۲","modelYear":1402,"price":1.5E9,"priceDiff":0.0,"companyDisplayName":"","lastSeenAt":"2026-01-01"}"""
        val sourced = """{$names,"id":"v2","trimFa":"تیپ ۵","modelYear":1403,"lastSeenAt":"2026-01-02","price":9.0E8,"priceDiff":5.0,"companyDisplayName":"ایران‌جیب","pricesBySource":{"bama":{"source":"Bama","marketPriceToman":910000000,"availabilityStatus":"Available","isAvailable":true}}}"""
        // The blank search and empty model must not reach the URL, and pageIndex becomes the page
        // parameter.
        val query = CarPricesQuery(pageIndex = 2, pageSize = 10, search = " ", brand = "Peugeot", model = "", modelYear = 1402, minPrice = 1.5E9)
        val (page, request) = call("GET /api/car-prices/vehicles", """{"items":[$flat,$sourced],"totalCount":31,"page":2,"pageSize":10}""") { getCarPrices(query) }
        // Only set filters are sent, and minPrice keeps the Double text form 1.5E9.
        assertEquals("page=2&pageSize=10&brand=Peugeot&modelYear=1402&minPrice=1.5E9", request.requestUrl!!.query)
        // The car prices call logs the relative URL and a shown-of-total count, here 2 of 31.
        assertTrue(ShadowLog.getLogsForTag("ZaltebexCarPrices").any { it.msg.contains("vehicles?page=2&pageSize=10&brand=Peugeot") && it.msg.contains("2 of 31") })

        // The first vehicle has no pricesBySource, so its bamaPrice is built from the flat price.
        // 1.5E9 becomes 1_500_000_000L, a zero priceDiff gives no change amount, and the empty
        // company name is replaced by a fixed label.
        val built = page.items[0].toDomain()
        assertEquals("Bama", built.bamaPrice!!.source)
        assertEquals(1_500_000_000L, built.bamaPrice!!.marketPriceToman)
        assertNull(built.bamaPrice!!.changeAmountToman)
        assertTrue(built.bamaPrice!!.isAvailable)
        assertEquals("باما", built.companyDisplayName)
        assertEquals("تیپ ۲", built.trim)
        // When pricesBySource has a bama entry, its marketPriceToman wins over the flat 9.0E8
        // price.
        assertEquals(910_000_000L, page.items[1].toDomain().bamaPrice!!.marketPriceToman)

        assertEquals("v2", call("GET /api/car-prices/vehicles/v2", sourced) { getCarPriceVehicle("v2") }.first.id)
    }

    @Test
    fun signInFlows() {
        // Counters that record how often the login and logout hooks fire across the flows below.
        var logins = 0
        var logouts = 0
        ApiClient.onAfterLogin = { logins++ }
        ApiClient.onBeforeLogout = { logouts++ }

        val otp = call("POST /api/auth/otp/request", """{"challengeId":"ch-1","expiresInSeconds":120}""") { requestOtp("09121234567") }
        assertEquals("ch-1", otp.first.challengeId)
        val otpBody = otp.second.json()
        // The OTP request carries the device id given to ApiClient.init.
        assertEquals(listOf("09121234567", "device-1"), listOf(otpBody.getString("phone"), otpBody.getString("deviceId")))

        val session = """{"session":{"accessToken":"at-1","refreshToken":"rt-1","expiresInSeconds":3600}}"""
        val verify = call("POST /api/auth/otp/verify", session) { verifyOtp("09121234567", "1234", "ch-1") }.second.json()
        assertEquals("1234", verify.getString("code"))
        // A successful verify stores the session access token and fires onAfterLogin exactly once.
        assertEquals("at-1", token)
        assertEquals(1, logins)

        // Storage is cleared so the next assertions show that register saved nothing.
        runBlocking { ApiClient.tokenStorage().clear() }
        backend.on("POST /api/auth/register", """{"registrationToken":"reg-1"}""")
        // The reply holds only a registration token and no session, so register reports failure.
        // The blank referral code is left out of the body, no token is stored, and the login hook
        // does not fire.
        assertTrue(runBlocking { repo.register("reg-1", "Sara", true, " ") }.isFailure)
        val register = backend.take("POST /api/auth/register").json()
        assertEquals("Sara", register.getString("name"))
        assertFalse(register.has("referralCode"))
        assertNull(token)
        assertEquals(1, logins)

        // A refresh stores its new access token in place of the old one.
        call("POST /api/auth/refresh", """{"accessToken":"at-2","expiresInSeconds":600}""") { refreshSession() }
        assertEquals("at-2", token)
        // The Set-Cookie on this reply puts a refresh cookie into the client's cookie store.
        backend.on("GET /api/auth/session", json("""{"isAuthenticated":true,"user":{"id":"u1"}}""").addHeader("Set-Cookie", "refresh_token=r1; Path=/"))
        assertTrue(runBlocking { repo.getSession() }.getOrThrow().isAuthenticated)
        backend.take("GET /api/auth/session")

        // Logout calls logout-all, fires onBeforeLogout once and clears the token. The next
        // session request then carries no Cookie header, so the cookie is gone as well.
        call("POST /api/auth/logout-all", "{}") { logout() }
        assertEquals(1, logouts)
        assertNull(token)
        call("GET /api/auth/session", """{"isAuthenticated":false}""") { getSession() }.second.let { assertNull(it.getHeader("Cookie")) }
    }

    @Test
    fun unauthorizedRefreshesOnceThenRetriesWithNewToken() {
        backend.on("GET /api/user/watchlist", "[]")
        runBlocking { repo.getWatchlist() }
        // With no stored token, requests go out without an Authorization header.
        assertNull(backend.take("GET /api/user/watchlist").getHeader("Authorization"))

        backend.on("GET /api/auth/session", json("{}").addHeader("Set-Cookie", "refresh_token=r1; Path=/"))
        // The session reply plants the refresh cookie, then a token is saved so the next request
        // is authorised with it.
        runBlocking { repo.getSession(); ApiClient.tokenStorage().saveAccessToken("old", 3600) }
        backend.take("GET /api/auth/session")
        // Two queued replies: the first attempt gets 401 and the retry gets the list.
        backend.on("GET /api/user/watchlist", json("{}", 401), json(two))
        backend.on("POST /api/auth/refresh", """{"accessToken":"new","expiresInSeconds":600}""")
        assertEquals(2, runBlocking { repo.getWatchlist() }.getOrThrow().size)
        // The recorded order is the original request with the old token, then a refresh carrying
        // the cookie, then the retry with the new token.
        assertEquals("Bearer old", backend.take("GET /api/user/watchlist").getHeader("Authorization"))
        assertEquals("refresh_token=r1", backend.take("POST /api/auth/refresh").getHeader("Cookie"))
        assertEquals("Bearer new", backend.take("GET /api/user/watchlist").getHeader("Authorization"))

        // When the refresh itself returns 401, the 401 surfaces as an HTTP error. Only one refresh
        // and one watchlist request are made, so there is no retry loop.
        backend.on("GET /api/user/watchlist", json("{}", 401))
        backend.on("POST /api/auth/refresh", json("{}", 401))
        val error = failure { getWatchlist() }
        assertEquals(ApiErrorKind.HTTP, error.kind)
        assertEquals(401, error.statusCode)
        assertEquals(1, backend.count("POST /api/auth/refresh"))
        assertEquals(1, backend.count("GET /api/user/watchlist"))
    }

    @Test
    fun watchlist() {
        assertEquals(2, call("GET /api/user/watchlist", two) { getWatchlist() }.first.size)
        // Adding sends the slug in the body as itemSlug, while removal puts the id in the path.
        assertEquals("gold", call("POST /api/user/watchlist", """{"id":"w1","priceItemSlug":"gold"}""") { addToWatchlist("gold") }.second.json().getString("itemSlug"))
        call("DELETE /api/user/watchlist/item-7", "") { removeFromWatchlist("item-7") }
    }

    @Test
    fun alerts() {
        val alerts = """[{"id":"a1","isActive":true},{"id":"a2","isActive":false}]"""
        val alert = """{"id":"a1","isActive":true}"""
        assertEquals(listOf("a1", "a2"), call("GET /api/user/alerts", alerts) { getAlerts() }.first.map { it.id })
        assertEquals("a1", call("GET /api/user/alerts/a1", alert) { getAlert("a1") }.first.id)
        val created = call("POST /api/user/alerts", alert) { createAlert(CreatePriceAlertRequest(itemSlug = "gold", quickAlertPercent = 3.0)) }.second.json()
        assertEquals(3.0, created.getDouble("quickAlertPercent"), 0.0)
        // A create request with no cooldown given sends 360 minutes.
        assertEquals(360, created.getInt("cooldownMinutes"))
        assertEquals(9.0, call("PUT /api/user/alerts/a1", alert) { updateAlert("a1", UpdatePriceAlertRequest(minPrice = 9.0)) }.second.json().getDouble("minPrice"), 0.0)
        // The status patch body is exactly the one-field object, with nothing else serialised.
        assertEquals("""{"isActive":false}""", call("PATCH /api/user/alerts/a1/status", alert) { updateAlertStatus("a1", false) }.second.body.readUtf8())
        call("DELETE /api/user/alerts/a1", "") { deleteAlert("a1") }
        assertEquals(2, call("GET /api/user/alert-events", """[{"id":"e1"},{"id":"e2"}]""") { getAlertEvents() }.first.size)
    }

    @Test
    fun notifications() {
        val (page, request) = call("GET /api/user/notifications", """{"items":[{"id":"n1"},{"id":"n2"}],"totalCount":2,"page":1,"pageSize":20}""") { getNotifications() }
        assertEquals(listOf("n1", "n2"), page.items.map { it.id })
        // Notifications default to the first page of 20.
        assertEquals("page=1&pageSize=20", request.requestUrl!!.query)
        assertEquals(5, call("GET /api/user/notifications/unread-count", """{"count":5}""") { getUnreadNotificationCount() }.first.count)
        call("PATCH /api/user/notifications/n1/read", "") { markNotificationRead("n1") }
        call("PATCH /api/user/notifications/read-all", "") { markAllNotificationsRead() }
    }

    @Test
    fun profileAndLookups() {
        val me = """{"id":"u1","preferredCategories":[{"id":"c1"},{"id":"c2"}],"province":{"id":"p1","title":"تهران"}}"""
        assertEquals("تهران", call("GET /api/me", me) { getMe() }.first.province!!.title)
        assertEquals("Sara", call("PATCH /api/me/profile", me) { updateMeProfile(UpdateMeProfileRequest(displayName = "Sara")) }.second.json().getString("displayName"))
        val profile = """{"id":"u1","usageGoals":["invest","buy"]}"""
        assertEquals(listOf("invest", "buy"), call("GET /api/user/profile", profile) { getProfile() }.first.usageGoals)
        // The clearEmail flag is sent as a JSON boolean.
        assertTrue(call("PATCH /api/user/profile", profile) { updateProfile(UpdateUserProfileRequest(clearEmail = true)) }.second.json().getBoolean("clearEmail"))
        val lookups = """[{"id":"1","code":"a","titleFa":"الف"},{"id":"2","code":"b","titleFa":"ب"}]"""
        assertEquals(listOf("الف", "ب"), call("GET /api/lookups/provinces", lookups) { getProvinces() }.first.map { it.titleFa })
        assertEquals(listOf("1", "2"), call("GET /api/lookups/provinces/p1/cities", lookups) { getCities("p1") }.first.map { it.id })
        assertEquals(listOf("a", "b"), call("GET /api/lookups/usage-goals", lookups) { getUsageGoals() }.first.map { it.code })
        assertEquals(2, call("GET /api/lookups/categories", lookups) { getLookupCategories() }.first.size)
    }

    @Test
    fun pushDevicesAcksAndMissed() {
        val device = """{"id":"d1","installationId":"inst-1","isActive":true}"""
        val registered = call("POST /api/push/devices/register", device) { registerPushDevice(RegisterPushDeviceRequest("inst-1", "Android", "fcm", notificationsEnabled = true)) }
        assertEquals("inst-1", registered.first.installationId)
        assertTrue(registered.second.json().getBoolean("notificationsEnabled"))
        assertEquals("fcm-2", call("PUT /api/push/devices/inst-1", device) { updatePushDevice("inst-1", UpdatePushDeviceRequest(fcmToken = "fcm-2")) }.second.json().getString("fcmToken"))
        call("DELETE /api/push/devices/inst-1", "") { deactivatePushDevice("inst-1") }
        assertEquals(2, call("GET /api/push/devices", """{"items":[$device,$device]}""") { listPushDevices() }.first.items.size)
        assertTrue(call("POST /api/push/devices/inst-1/heartbeat", device) { heartbeatPushDevice("inst-1") }.first.isActive)
        val ack = NotificationAckRequest("inst-1", "Firebase", "2026-01-01T00:00:00Z")
        // The second argument of NotificationAckRequest goes out as channel.
        assertEquals("Firebase", call("POST /api/notifications/n1/received", "") { ackNotificationReceived("n1", ack) }.second.json().getString("channel"))
        call("POST /api/notifications/n1/displayed", "") { ackNotificationDisplayed("n1", ack) }
        call("POST /api/notifications/n1/opened", "") { ackNotificationOpened("n1", ack) }
        val (missed, request) = call("GET /api/notifications/missed", """{"items":[{"id":"m1"},{"id":"m2"}],"serverCursor":"c9"}""") { getMissedNotifications("inst-1", "c8") }
        assertEquals("c9", missed.serverCursor)
        // Missed notifications send installationId before after, as query parameters.
        assertEquals("installationId=inst-1&after=c8", request.requestUrl!!.query)
    }

    /** A service whose every call fails with [error], as the network layer would throw it. */
    private fun failingRepository(error: Throwable) = ZaltebexRepository(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ZaltebexApiService::class.java)) { _, _, args ->
            @Suppress("UNCHECKED_CAST")
            (args.last() as Continuation<Any?>).resumeWith(Result.failure(error))
            // The proxy resumes the call's continuation with the error and returns
            // COROUTINE_SUSPENDED, so every suspend service method throws that error to the
            // repository as a network call would.
            COROUTINE_SUSPENDED
        } as ZaltebexApiService,
        InMemoryTokenStorage(), CookieManager(), backend.url,
    )

    @Test
    fun everyFailureBecomesAnApiExceptionOfItsKind() {
        // SocketTimeoutException, UnknownHostException and SSLException are all IOException
        // subclasses, so each must map to its own kind rather than to the plain IOException case.
        // A timeout message also names the base URL.
        fun kindOf(error: Throwable) = (runBlocking { failingRepository(error).getCategories() }.exceptionOrNull() as ZaltebexApiException)
        val timeout = kindOf(SocketTimeoutException())
        assertEquals(ApiErrorKind.TIMEOUT, timeout.kind)
        assertTrue(timeout.message!!.contains(backend.url))
        assertEquals(ApiErrorKind.NO_INTERNET, kindOf(UnknownHostException()).kind)
        assertEquals(ApiErrorKind.SSL, kindOf(SSLException("x")).kind)
        assertEquals(ApiErrorKind.SERVER_UNREACHABLE, kindOf(IOException()).kind)
        assertEquals(ApiErrorKind.UNKNOWN, kindOf(IllegalStateException()).kind)

        // The server's message is replaced by a localised one chosen by the error code, while the
        // status and code are kept.
        backend.on("POST /api/user/alerts", """{"code":"alert_limit","message":"x"}""", 409)
        val limit = failure { createAlert(CreatePriceAlertRequest(itemSlug = "gold")) }
        assertEquals(listOf<Any?>(ApiErrorKind.HTTP, 409, "alert_limit", "حداکثر تعداد هشدار فعال پر شده است."), listOf(limit.kind, limit.statusCode, limit.errorCode, limit.message))
        // A 500 reply with a body that is not JSON still yields a fixed server error message
        // carrying the status.
        backend.on("GET /api/public/categories", "oops", 500)
        assertEquals("خطای سرور (500). لاگ API را بررسی کنید.", failure { getCategories() }.message)

        // Starting and then stopping a server yields a URL with nothing listening. Re-initialising
        // ApiClient points the repository there, and the refused connection maps to
        // SERVER_UNREACHABLE.
        val closed = MockWebServer().apply { start(); shutdown() }
        ApiClient.init(baseUrl = closed.url("/").toString())
        assertEquals(ApiErrorKind.SERVER_UNREACHABLE, failure { getCategories() }.kind)
    }

    @Test
    fun analyticsTrackingSendsOnceAndDropsWhatMayNotLeave() {
        // Clears the once-only memory so the first search below is sent.
        AnalyticsCoreTracking.resetForTests()
        AnalyticsCoreTracking.trackSearchOnce("سکه امامی", 2)
        val sent = backend.take("POST /api/analytics/event").json()
        // The payload carries the event name, the android platform, the visitor id from init, and
        // the query and result count.
        assertEquals(listOf("search", "android", "visitor-1", "سکه امامی", 2), listOf(sent.get("eventName"), sent.get("platform"), sent.get("visitorId"), sent.get("searchQuery"), sent.get("searchResultsCount")))
        // None of these four calls reach the backend: a repeated identical search, a query shaped
        // like a phone number, a purchase event and a feature_use event.
        AnalyticsCoreTracking.trackSearchOnce("سکه امامی", 2)
        AnalyticsCoreTracking.trackSearchOnce("0912 345-6789", 1)
        ApiClient.analytics().track("purchase")
        ApiClient.analytics().track("feature_use", feature = "export")
        assertEquals(0, backend.count("POST /api/analytics/event"))

        // An itemId that is not a GUID is dropped from the payload, while a valid categoryId is
        // kept.
        ApiClient.analytics().track("item_view", itemId = "not-a-guid", categoryId = "0f8fad5b-d9cb-469f-a165-70867728950e")
        val item = backend.take("POST /api/analytics/event").json()
        assertFalse(item.has("itemId"))
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", item.getString("categoryId"))
    }

    @Test
    fun analyticsPayloadClipsFieldsAndFallsBackToNow() {
        // A visitor id of one space and 70 letters is trimmed and clipped to 64 characters.
        val repository = AnalyticsRepository(InMemoryVisitorIdStore(" " + "v".repeat(70)), { Result.success(Unit) }, nowIso = { "NOW" })
        // A 600-character route is clipped to 512, this search query is left out, and the
        // unparseable occurredAt is replaced by nowIso.
        val payload = repository.buildPayload("search", route = "r".repeat(600), searchQuery = "eyJhbGciOi", occurredAt = "yesterday")!!
        assertEquals(64, payload.visitorId.length)
        assertEquals(512, payload.route!!.length)
        assertNull(payload.searchQuery)
        assertEquals("NOW", payload.occurredAt)
        // A timestamp with a +03:30 offset at 03:30 local time is converted to 00:00 UTC.
        assertEquals("2026-01-01T00:00:00Z", repository.buildPayload("app_open", occurredAt = "2026-01-01T03:30:00+03:30")!!.occurredAt)
        // A feature_use event without a feature produces no payload at all.
        assertNull(repository.buildPayload("feature_use"))
        // A negative result count is dropped rather than sent.
        assertNull(repository.buildPayload("search", searchResultsCount = -1)!!.searchResultsCount)
    }

    @Test
    fun refreshAuthenticatorUsesAnotherCallsTokenRetriesOnceAndGivesUp() {
        val storage = InMemoryTokenStorage()
        var refreshes = 0
        val authenticator = TokenRefreshAuthenticator(storage) { refreshes++; "fresh" }
        fun unauthorized(path: String, bearer: String?, prior: Response? = null) = Response.Builder()
            .request(Request.Builder().url("http://host$path").apply { bearer?.let { header("Authorization", "Bearer $it") } }.build())
            .protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").priorResponse(prior).build()

        runBlocking { storage.saveAccessToken("already-new", 60) }
        // The stored token differs from the one the failed request used, so the authenticator
        // retries with the stored token without refreshing.
        assertEquals("Bearer already-new", authenticator.authenticate(null, unauthorized("/api/me", "old"))!!.header("Authorization"))
        assertEquals(0, refreshes)
        // When the request already used the stored token, the refresh lambda runs once and its
        // result becomes the new bearer.
        assertEquals("Bearer fresh", authenticator.authenticate(null, unauthorized("/api/me", "already-new"))!!.header("Authorization"))
        assertEquals(1, refreshes)
        // A response that already has a prior response means a retry has failed, so the
        // authenticator gives up.
        assertNull(authenticator.authenticate(null, unauthorized("/api/me", "fresh", unauthorized("/api/me", "old"))))
        // A 401 from the refresh endpoint itself is never retried.
        assertNull(authenticator.authenticate(null, unauthorized("/api/auth/refresh", "old")))
        // With nothing stored and a refresh that returns null, there is no token to retry with.
        assertNull(TokenRefreshAuthenticator(InMemoryTokenStorage()) { null }.authenticate(null, unauthorized("/api/me", null)))
    }
}
