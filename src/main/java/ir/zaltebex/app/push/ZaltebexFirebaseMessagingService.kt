/*
 * Handles Firebase Cloud Messaging callbacks and turns data and notification payloads into local
 * price alert notifications. A refreshed token is handed to the device registrar. Each message is
 * acknowledged as received when it carries an id, then filtered through the shared dedupe store
 * and the route check, then posted and acknowledged as displayed. When Firebase reports deleted
 * messages, a one-shot reconciliation run is enqueued so the worker can fetch what was lost.
 */
package ir.zaltebex.app.push

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.zaltebex.app.BuildConfig
import ir.zaltebex.app.MainActivity
import ir.zaltebex.app.R
import ir.zaltebex.core.storage.PushDedupeStore

class ZaltebexFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Only the redacted form of the token reaches the log.
        Log.i(TAG, "FCM token refreshed ${FcmTokenRedactor.redact(token)}")
        PushDeviceRegistrar.onTokenRefresh(applicationContext, token, BuildConfig.VERSION_NAME)
    }

    /**
     * The title falls back from the notification payload to the data title to a fixed default. The
     * body falls back through the notification body, the data body and the data message, ending as
     * an empty string.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val notificationId = data["notificationId"].orEmpty()
        val title = message.notification?.title ?: data["title"] ?: "هشدار قیمت"
        val body = message.notification?.body ?: data["body"] ?: data["message"].orEmpty()
        // Receipt is acknowledged before the dedupe and route checks, so a suppressed or dropped
        // message still counts as received; messages without an id are never acknowledged.
        if (notificationId.isNotBlank()) {
            NotificationDeliveryAck.ackReceived(applicationContext, notificationId, "Firebase")
        }
        val dedupe = PushDedupeStore(applicationContext)
        if (!dedupe.shouldDisplay(notificationId)) {
            Log.i(TAG, "Suppressed duplicate push notificationId=$notificationId")
            return
        }
        val route = data["route"]
        // Unlike the worker, which falls back to the notifications route, a missing or invalid
        // route here drops the message entirely.
        if (!PushDeepLink.isInternalRoute(route)) {
            Log.w(TAG, "Dropping push with invalid route")
            return
        }
        // An alert id parsed from the route wins over the data field, and a blank data value
        // counts as absent.
        val alertId = PushDeepLink.parseAlertId(route) ?: data["alertId"]?.takeIf { it.isNotBlank() }
        PriceAlertNotificationChannel.ensureCreated(applicationContext)
        val mappedId = notificationId.ifBlank { message.messageId.orEmpty() }
        // route!! holds because isInternalRoute returned true, which excludes null. Without a
        // notificationId, the Firebase message id names the notification, and it may still be
        // empty.
        showNotification(mappedId, title, body, route = route!!, alertId = alertId)
        if (notificationId.isNotBlank()) {
            NotificationDeliveryAck.ackDisplayed(applicationContext, notificationId, "Firebase")
        }
    }

    override fun onDeletedMessages() {
        Log.w(TAG, "FCM onDeletedMessages — full reconciliation")
        NotificationReconciliationWorker.enqueueOneTime(applicationContext)
    }

    private fun showNotification(
        notificationId: String,
        title: String,
        body: String,
        route: String,
        alertId: String?,
    ) {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_PUSH_ROUTE, route)
            if (!alertId.isNullOrBlank()) {
                putExtra(EXTRA_ALERT_ID, alertId)
            }
        }
        // The request code hashes the notification id, or the route when the id is blank.
        // Notifications sharing a code therefore overwrite each other's intent extras under
        // FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId.ifBlank { route }.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, PriceAlertNotificationChannel.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // With no id at all, the current time truncated to an Int gives each such notification its
        // own slot rather than one shared id.
        val id = if (notificationId.isBlank()) System.currentTimeMillis().toInt() else notificationId.hashCode()
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    companion object {
        private const val TAG = "ZaltebexPush"
        const val ACTION_PUSH_RECEIVED = "ir.zaltebex.app.PUSH_RECEIVED"
        const val EXTRA_ALERT_ID = "alert_id"
        const val EXTRA_ROUTE = "route"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
    }
}
