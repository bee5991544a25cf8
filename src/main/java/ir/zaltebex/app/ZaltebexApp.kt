package ir.zaltebex.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import ir.zaltebex.app.push.NotificationRealtimeClient
import ir.zaltebex.app.push.NotificationReconciliationWorker
import ir.zaltebex.app.push.PriceAlertNotificationChannel
import ir.zaltebex.app.push.PushDeviceRegistrar
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import ir.zaltebex.core.storage.PendingActionManager
import ir.zaltebex.core.storage.PendingRouteStore
import ir.zaltebex.core.storage.PushRegistrationStatusStore
import ir.zaltebex.core.storage.SecureTokenStorage
import ir.zaltebex.core.storage.VisitorIdStore

/**
 * Android Application that holds [SecureTokenStorage], detects Firebase configuration
 * and initializes [ApiClient].
 *
 * Account lifecycle hooks:
 *  1. Re-register the push device after a successful login.
 *  2. Deactivate the push device before logout.
 *  3. Clear any pending notification action — must not survive logout.
 *  4. Clear the pending push-route — must not bleed into the next account session.
 */
open class ZaltebexApp : Application() {

    /**
     * Assigned only in onCreate. Reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tokenStorage: SecureTokenStorage
        private set

    /** Tracks whether the app's process is currently in the foreground.
     * Set from [ProcessLifecycleOwner] callbacks
     * registered in [onCreate]. */
    companion object {
        /**
         * Volatile so that readers on other threads see the latest value written by the lifecycle
         * callbacks below.
         */
        @Volatile
        var isInForeground: Boolean = false
            private set
    }

    override fun onCreate() {
        super.onCreate()

        // The storage must exist before ApiClient.init, which receives it.
        tokenStorage = SecureTokenStorage(this)
        // Firebase availability is recorded before the push hooks are assigned below.
        detectFirebaseAvailability()

        ApiClient.init(
            baseUrl = BuildConfig.API_BASE_URL,
            debugLogging = BuildConfig.DEBUG,
            storage = tokenStorage,
            deviceId = InstallationIdStore(this).getOrCreate(),
            visitorIdStore = VisitorIdStore(this),
        )

        // After a successful login, register the push device again so the
        // backend can target this device.
        ApiClient.onAfterLogin = {
            PushDeviceRegistrar.registerAfterLogin(this, BuildConfig.VERSION_NAME)
            // Backfill any push notifications that arrived while signed out.
            NotificationReconciliationWorker.enqueueOneTime(this)
            // Start the realtime client if the app is currently in the foreground.
            NotificationRealtimeClient.startIfForeground(this)
        }

        // Deactivate the push device on the backend before logging out.
        ApiClient.onBeforeLogout = {
            // Stop the realtime client first so no late event can
            // trigger work after the session starts tearing down.
            NotificationRealtimeClient.stop()

            PushDeviceRegistrar.deactivateNow(this@ZaltebexApp)
            PendingActionManager(this@ZaltebexApp).clear()
            PendingRouteStore(this@ZaltebexApp).consumePendingRoute()
        }

        // Create the notification channel early so the first push
        // message has a channel to land on.
        PriceAlertNotificationChannel.ensureCreated(this)

        // Schedule the periodic notifications reconciliation.
        NotificationReconciliationWorker.enqueuePeriodic(this)

        // Kick off a reconciliation when the process re-enters the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // The flag is set before the realtime client is started, so anything below
                    // that reads it sees true.
                    isInForeground = true
                    // Try to open the realtime connection.
                    NotificationRealtimeClient
                        .startIfForeground(this@ZaltebexApp)
                    // This runs on every return to the foreground, including the first start of
                    // the process.
                    NotificationReconciliationWorker
                        .enqueueOneTime(this@ZaltebexApp)
                }

                override fun onStop(owner: LifecycleOwner) {
                    // The flag is cleared before the realtime connection is stopped.
                    isInForeground = false
                    // Close the realtime connection on background.
                    NotificationRealtimeClient.stop()
                }
            },
        )
    }

    /**
     * Any exception, such as missing Firebase configuration, yields false. Only a non-blank
     * project id that does not contain "placeholder" counts as available.
     */
    private fun detectFirebaseAvailability() {
        val statusStore = PushRegistrationStatusStore(this)
        val available = runCatching {
            // The default app is initialized only when none exists, because initializing it twice
            // throws.
            if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
            val options = FirebaseApp.getInstance().options
            val projectId = options.projectId.orEmpty()

            // A placeholder project id is not a real Firebase delivery setup.
            projectId.isNotBlank() && !projectId.contains("placeholder", ignoreCase = true)
        }.getOrDefault(false)
        // This is written on every launch and replaces the value from the previous run.
        statusStore.setFirebaseAvailable(available)
    }
}
