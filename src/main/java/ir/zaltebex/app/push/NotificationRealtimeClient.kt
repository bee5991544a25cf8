package ir.zaltebex.app.push

import android.content.Context
import android.util.Log
import ir.zaltebex.app.ZaltebexApp
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.network.AuthInterceptor
import ir.zaltebex.core.storage.InstallationIdStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime notification channel: a WebSocket to the API that is open only while the app is in the
 * foreground and signed in. Each event it receives starts a one-time reconciliation, which fetches
 * and shows what the server holds.
 */
object NotificationRealtimeClient {
    private const val TAG = "ZaltebexRealtime"
    private val baseClient by lazy { OkHttpClient() }

    @Volatile
    private var socket: WebSocket? = null

    fun startIfForeground(context: Context) {
        val app = context.applicationContext
        if (!ZaltebexApp.isInForeground) return
        if (!runBlocking { ApiClient.tokenStorage().isLoggedIn() }) return
        synchronized(this) {
            // Only one connection at a time.
            if (socket != null) return
            val installationId = InstallationIdStore(app).getOrCreate()
            val request = Request.Builder()
                .url("${ApiClient.baseUrl()}api/notifications/realtime?installationId=$installationId")
                .build()
            val client = baseClient.newBuilder()
                .addInterceptor(AuthInterceptor(ApiClient.tokenStorage()))
                .build()
            socket = client.newWebSocket(request, Listener(app))
        }
    }

    fun stop() {
        val current = synchronized(this) { socket.also { socket = null } }
        current?.close(1000, null)
    }

    private class Listener(private val app: Context) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Events from a socket that stop() already let go of are ignored.
            if (webSocket !== socket) return
            NotificationReconciliationWorker.enqueueOneTime(app)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Realtime connection failed: ${t.message}")
            forget(webSocket)
        }

        private fun forget(webSocket: WebSocket) {
            synchronized(NotificationRealtimeClient) { if (socket === webSocket) socket = null }
        }
    }
}
