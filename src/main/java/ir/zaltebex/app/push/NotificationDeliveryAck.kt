/*
 * Reports the received, displayed and opened events for a notification to the backend without
 * waiting for a reply. Each public call builds a request with the installation id, channel and
 * current time on the caller's thread. It then posts the request on a shared background scope, and
 * failures are only logged.
 */
package ir.zaltebex.app.push

import android.content.Context
import android.util.Log
import ir.zaltebex.core.model.NotificationAckRequest
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NotificationDeliveryAck {
    private const val TAG = "ZaltebexPushAck"

    /**
     * SupervisorJob keeps one failed acknowledgement from cancelling the others; the scope lasts
     * for the process and is never cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    enum class AckKind {
        Received,
        Displayed,
        Opened,
    }

    fun ackReceived(context: Context, notificationId: String, channel: String) {
        post(context, notificationId, channel, AckKind.Received)
    }

    fun ackDisplayed(context: Context, notificationId: String, channel: String) {
        post(context, notificationId, channel, AckKind.Displayed)
    }

    fun ackOpened(context: Context, notificationId: String, channel: String) {
        post(context, notificationId, channel, AckKind.Opened)
    }

    private fun post(context: Context, notificationId: String, channel: String, kind: AckKind) {
        // A blank id is dropped silently, and no request is sent.
        if (notificationId.isBlank()) return
        val installationId = InstallationIdStore(context).getOrCreate()
        // The timestamp is taken before launch, so it records when the event happened, not when
        // the request is sent.
        val occurredAt = Instant.now().toString()
        val body = NotificationAckRequest(
            installationId,
            channel,
            occurredAt,
        )
        scope.launch {
            val repository = ApiClient.repository()
            val result = when (kind) {
                AckKind.Received -> repository.ackNotificationReceived(notificationId, body)
                AckKind.Displayed -> repository.ackNotificationDisplayed(notificationId, body)
                AckKind.Opened -> repository.ackNotificationOpened(notificationId, body)
            }
            // Failures go only to the log and are never retried.
            result.exceptionOrNull()?.let { error ->
                Log.w(TAG, "ACK $kind failed notificationId=$notificationId", error)
            }
        }
    }
}
