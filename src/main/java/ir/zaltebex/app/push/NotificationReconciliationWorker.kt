/*
 * Fetches notifications the server reports as missed for this installation and shows them locally,
 * as a fallback for push delivery. doWork reads the installation id and the stored reconciliation
 * cursor and asks the repository for missed items since that cursor. For each item it skips
 * expired ones, acknowledges receipt and checks the shared dedupe store, so items the push service
 * already showed are not shown twice. It then posts a notification and acknowledges display. The
 * server cursor is saved only after the whole batch succeeds, and the companion schedules the work
 * either periodically or as a single replaceable run.
 */
package ir.zaltebex.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ir.zaltebex.app.MainActivity
import ir.zaltebex.app.R
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import ir.zaltebex.core.storage.PushDedupeStore
import ir.zaltebex.core.storage.ReconciliationCursorStore
import java.time.Instant
import java.util.concurrent.TimeUnit

class NotificationReconciliationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * A signed-out device returns success without fetching, so it never enters a retry loop. A
     * failed fetch returns retry and leaves the cursor untouched, so the next attempt asks for the
     * same range again.
     */
    override suspend fun doWork(): Result {
        val repository = ApiClient.repository()
        if (!repository.isAuthenticated()) {
            return Result.success()
        }

        val installationId = InstallationIdStore(applicationContext).getOrCreate()
        val cursorStore = ReconciliationCursorStore(applicationContext)
        return repository.getMissedNotifications(
            installationId,
            cursorStore.read(),
        ).fold(
            onSuccess = { response ->
                val dedupe = PushDedupeStore(applicationContext)
                PriceAlertNotificationChannel.ensureCreated(applicationContext)
                val now = System.currentTimeMillis()
                response.items.forEach { item ->
                    // An unparseable expiry is treated as no expiry.
                    val expiresAt = item.expiresAt?.let { value ->
                        runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
                    }
                    // Items whose expiry is at or before now are dropped with no acknowledgement
                    // at all; for example, an expiry equal to now is skipped because the test is
                    // <=.
                    if (expiresAt != null && expiresAt <= now) return@forEach
                    // A rejected id is still acknowledged as received but is neither shown nor
                    // marked displayed.
                    if (!dedupe.shouldDisplay(item.id)) {
                        NotificationDeliveryAck.ackReceived(applicationContext, item.id, CHANNEL)
                        return@forEach
                    }
                    // Receipt is acknowledged before showing and display only after notify, the
                    // same order the push service follows.
                    NotificationDeliveryAck.ackReceived(applicationContext, item.id, CHANNEL)
                    showLocal(item.id, item.title, item.message, item.route)
                    NotificationDeliveryAck.ackDisplayed(applicationContext, item.id, CHANNEL)
                }
                cursorStore.write(response.serverCursor)
                Result.success()
            },
            onFailure = { error ->
                Log.w(TAG, "Missed notifications fetch failed", error)
                Result.retry()
            },
        )
    }

    /**
     * A route that fails isInternalRoute, null included, is replaced by the notifications route,
     * so every local notification opens the app somewhere. The hash of the notification id is both
     * the PendingIntent request code and the notification id, so reposting the same id updates the
     * existing notification and its intent instead of adding another.
     */
    private fun showLocal(notificationId: String, title: String, body: String, route: String?) {
        val deepLink = if (PushDeepLink.isInternalRoute(route)) {
            route
        } else {
            "/notifications"
        }
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_PUSH_ROUTE, deepLink)
        }
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, PriceAlertNotificationChannel.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(notificationId.hashCode(), notification)
    }

    companion object {
        private const val TAG = "ZaltebexReconcile"
        /**
         * Channel label sent with every acknowledgement from this worker, separating them from the
         * push service's acks.
         */
        private const val CHANNEL = "Reconciliation"
        const val UNIQUE_PERIODIC = "zaltebex-notification-reconciliation"
        const val UNIQUE_ONE_SHOT = "zaltebex-notification-reconciliation-oneshot"

        /**
         * KEEP leaves an already scheduled periodic run and its timing unchanged on repeated
         * calls; 15 minutes is the shortest period WorkManager allows, and runs wait for a network
         * connection.
         */
        fun enqueuePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<NotificationReconciliationWorker>(
                15,
                TimeUnit.MINUTES,
            ).setConstraints(constraints).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * REPLACE cancels any existing one-shot work under the same name and enqueues a fresh one,
         * so bursts of requests collapse into a single run.
         */
        fun enqueueOneTime(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<NotificationReconciliationWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_ONE_SHOT,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
