/*
 * Creates the high-importance price alert channel, with vibration and badges, the first time it is
 * needed. It returns early when the system service is missing or the channel already exists, so
 * the push service and the worker can both call it before every post.
 */
package ir.zaltebex.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object PriceAlertNotificationChannel {
    const val CHANNEL_ID = "price_alerts"
    const val CHANNEL_NAME = "هشدارهای قیمت"

    fun ensureCreated(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "اعلان\u200cهای عبور از آستانه قیمت"
                enableVibration(true)
                setShowBadge(true)
            },
        )
    }
}
