package ir.zaltebex

import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import ir.zaltebex.core.storage.VisitorIdStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** The request's body as a JSON object. */
fun RecordedRequest.json() = JSONObject(body.readUtf8())

/**
 * MockWebServer playing the Zaltebex backend: answers set per "METHOD /path", given in turn (the
 * last one repeats, `{}` when none), every request recorded.
 */
class Backend : Dispatcher() {
    private val answers = HashMap<String, ArrayDeque<MockResponse>>()
    private val received = LinkedBlockingQueue<RecordedRequest>()
    private val seen = mutableListOf<RecordedRequest>()
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url: String get() = server.url("/").toString()

    fun on(route: String, vararg responses: MockResponse) {
        synchronized(answers) { answers[route] = ArrayDeque(responses.toList()) }
    }

    fun on(route: String, body: String, code: Int = 200) = on(route, json(body, code))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val response = synchronized(answers) {
            answers[key(request)]?.let { if (it.size > 1) it.removeFirst() else it.firstOrNull() }
        }
        received.add(request)
        return response ?: json("{}")
    }

    /** The next request to [route], waiting for it; requests to other routes stay for later. */
    fun take(route: String, millis: Long = 5_000): RecordedRequest {
        seen.firstOrNull { key(it) == route }?.let { seen.remove(it); return it }
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            val next = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no $route, saw ${seen.map(::key)}")
            if (key(next) == route) return next
            seen.add(next)
        }
    }

    /** How many requests reached [route] within [millis]. */
    fun count(route: String, millis: Long = 300): Int {
        Thread.sleep(millis)
        received.drainTo(seen)
        return seen.count { key(it) == route }
    }

    private fun key(request: RecordedRequest) = "${request.method} ${request.requestUrl!!.encodedPath}"
}

/** Points the app's ApiClient at [backend], keeping the app's own token storage and ids. */
fun pointAppAt(backend: Backend) {
    val app = RuntimeEnvironment.getApplication()
    ApiClient.init(
        baseUrl = backend.url,
        storage = ApiClient.tokenStorage(),
        deviceId = InstallationIdStore(app).getOrCreate(),
        visitorIdStore = VisitorIdStore(app),
    )
}

fun signIn(token: String = "session-token") = runBlocking { ApiClient.tokenStorage().saveAccessToken(token, 3600) }

fun signedIn(): Boolean = runBlocking { ApiClient.tokenStorage().isLoggedIn() }

/**
 * FCM's token service is not available here: the default FirebaseApp is swapped for a spy whose
 * FirebaseMessaging hands out [token], on every thread.
 */
fun fakeFcmToken(token: String) {
    val messaging = Mockito.mock(FirebaseMessaging::class.java)
    Mockito.`when`(messaging.token).thenReturn(Tasks.forResult(token))
    val app = Mockito.spy(FirebaseApp.getInstance())
    Mockito.doReturn(messaging).`when`(app).get(FirebaseMessaging::class.java)
    @Suppress("UNCHECKED_CAST")
    val instances = FirebaseApp::class.java.getDeclaredField("INSTANCES").apply { isAccessible = true }
        .get(null) as MutableMap<String, FirebaseApp>
    instances[FirebaseApp.DEFAULT_APP_NAME] = app
}

/** Takes every activity start recorded so far, oldest first. */
fun startedActivities(): List<android.content.Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** Runs the main looper until [done] holds, for work that other threads post back to it. */
fun idleUntil(millis: Long = 5_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in $millis ms")
        Thread.sleep(20)
    }
}
