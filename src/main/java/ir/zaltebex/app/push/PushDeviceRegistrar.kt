/*
 * Keeps this installation's FCM token in step with the backend. The public entry points launch
 * work on one shared IO coroutine scope. The suspend functions fetch the token and build a device
 * request from the installation id, device info and notification permission, then send it through
 * the API repository. Every register, update and deactivate outcome is written to
 * PushRegistrationStatusStore, so explicit activation can read back the last error once its
 * retries run out. A token refresh tries an update first and falls back to a full registration.
 */
package ir.zaltebex.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import ir.zaltebex.core.model.RegisterPushDeviceRequest
import ir.zaltebex.core.model.UpdatePushDeviceRequest
import ir.zaltebex.core.network.ApiClient
import ir.zaltebex.core.storage.InstallationIdStore
import ir.zaltebex.core.storage.PushRegistrationStatusStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/** Registers, updates and deactivates this installation's FCM token with the backend. */
object PushDeviceRegistrar {
    private const val TAG = "ZaltebexPush"

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs on this scope. Nothing
     * here cancels the scope, so launched work outlives the caller that started it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerAfterLogin(context: Context, appVersion: String) {
        scope.launch {
            retry(times = 3) {
                // Passing applicationContext keeps a long retry from holding an Activity. With
                // three attempts, the waits between them are 1 s and then 2 s.
                registerNow(context.applicationContext, appVersion)
            }
        }
    }

    fun activateExplicitly(
        context: Context,
        appVersion: String,
        onComplete: (ExplicitPushActivationResult) -> Unit,
    ) {
        // The application context is taken before launching, for the same reason as in
        // registerAfterLogin.
        val app = context.applicationContext
        scope.launch {
            Log.i(TAG, "native FCM activation started")
            PriceAlertNotificationChannel.ensureCreated(app)
            // Any exception from the activation becomes a result with both flags false, so
            // onComplete is still called when activation throws.
            val result = runCatching {
                activateExplicitlyNow(app, appVersion)
            }.getOrElse { error ->
                Log.w(TAG, "native FCM activation failed: ${error.message}")
                ExplicitPushActivationResult(
                    fcmTokenObtained = false,
                    backendRegistered = false,
                    message = error.message,
                )
            }
            if (result.pushReady) {
                Log.i(TAG, "native push activation completed")
            }
            // The callback is switched to the main thread so callers can update UI from it.
            withContext(Dispatchers.Main) { onComplete(result) }
        }
    }

    internal suspend fun activateExplicitlyNow(
        context: Context,
        appVersion: String,
    ): ExplicitPushActivationResult {
        // A failed token fetch becomes null, and the blank check below treats it the same as an
        // empty token.
        val token = runCatching {
            FirebaseMessaging.getInstance().token.await()
        }.getOrElse { error ->
            Log.w(TAG, "FCM token retrieval failed: ${error.message}")
            null
        }
        if (token.isNullOrBlank()) {
            Log.w(TAG, "FCM token available=false")
            return ExplicitPushActivationResult(
                fcmTokenObtained = false,
                backendRegistered = false,
                message = "FCM token unavailable",
            )
        }
        Log.i(TAG, "FCM token available ${FcmTokenRedactor.redact(token)}")
        Log.i(TAG, "FCM token registration started")
        val repository = ApiClient.repository()
        // Checking login first gives a logged-out user a specific message instead of three failed
        // registration attempts.
        if (!repository.isAuthenticated()) {
            Log.w(TAG, "FCM token registration failed: not authenticated")
            return ExplicitPushActivationResult(
                fcmTokenObtained = true,
                backendRegistered = false,
                message = "Not authenticated for push registration",
            )
        }
        // registerNow fetches the token again by itself, so the fetch above only decides whether
        // to go on.
        val registered = retryReturning(times = 3) {
            registerNow(context, appVersion)
        }
        if (registered) {
            Log.i(TAG, "FCM token registration completed")
            return ExplicitPushActivationResult(
                fcmTokenObtained = true,
                backendRegistered = true,
            )
        }
        // registerNow marks the store on every failure, so this error comes from the last failed
        // attempt.
        val message = PushRegistrationStatusStore(context).lastError()
        Log.w(TAG, "FCM token registration failed: ${message ?: "unknown"}")
        return ExplicitPushActivationResult(
            fcmTokenObtained = true,
            backendRegistered = false,
            message = message ?: "Push registration failed",
        )
    }

    fun onTokenRefresh(context: Context, token: String, appVersion: String) {
        scope.launch {
            retry(times = 3) {
                // The refreshed token is sent as given, but a failed update falls back to
                // registerNow, which fetches the token from Firebase again.
                updateToken(context.applicationContext, token, appVersion)
            }
        }
    }

    fun deactivateOnLogout(context: Context) {
        scope.launch {
            deactivateNow(context.applicationContext)
        }
    }

    /**
     * Returns true only when the backend call succeeds. Exceptions from the id store or the
     * repository are caught, recorded as an error, and turned into false.
     */
    suspend fun deactivateNow(context: Context): Boolean = withContext(Dispatchers.IO) {
        val statusStore = PushRegistrationStatusStore(context)
        runCatching {
            val installationId = InstallationIdStore(context).getOrCreate()
            ApiClient.repository()
                .deactivatePushDevice(installationId)
                .onFailure { error ->
                    statusStore.markError(error.message)
                    Log.w(TAG, "Push deactivate failed: ${error.message}")
                }
                .onSuccess {
                    statusStore.markCleared()
                    Log.i(TAG, "Push device deactivated for installation")
                }
                .isSuccess
        }.getOrElse { error ->
            statusStore.markError(error.message)
            Log.w(TAG, "Push deactivate exception: ${error.message}")
            false
        }
    }

    suspend fun registerNow(context: Context, appVersion: String): Boolean =
        withContext(Dispatchers.IO) {
            val statusStore = PushRegistrationStatusStore(context)
            runCatching {
                // If the task yields null, the token!! below throws, and getOrElse records that as
                // an error and returns false.
                val token = FirebaseMessaging.getInstance().token.await()
                val installationId = InstallationIdStore(context).getOrCreate()
                // Only a Granted status sends true; any other permission status reports
                // notifications as disabled.
                val notificationsEnabled =
                    NotificationPermissionHelper.status(context) ==
                        NotificationPermissionStatus.Granted
                ApiClient.repository()
                    .registerPushDevice(
                        RegisterPushDeviceRequest(
                            installationId = installationId,
                            platform = "Android",
                            fcmToken = token!!,
                            deviceName = DeviceInfo.deviceName(),
                            appVersion = appVersion,
                            osVersion = DeviceInfo.osVersion(),
                            locale = DeviceInfo.locale(),
                            notificationsEnabled = notificationsEnabled,
                        ),
                    )
                    .onFailure { error ->
                        statusStore.markError(error.message)
                        Log.w(TAG, "Push register failed: ${error.message}")
                    }
                    .onSuccess {
                        statusStore.markRegistered()
                        Log.i(
                            TAG,
                            "Push device registered token=${FcmTokenRedactor.redact(token)}",
                        )
                    }
                    .isSuccess
            }.getOrElse { error ->
                statusStore.markError(error.message)
                Log.w(TAG, "Push register exception: ${error.message}")
                false
            }
        }

    internal suspend fun updateToken(context: Context, token: String, appVersion: String): Boolean {
        val repository = ApiClient.repository()
        // This returns false without touching the status store, so a logged-out refresh is simply
        // retried and then dropped.
        if (!repository.isAuthenticated()) return false
        val statusStore = PushRegistrationStatusStore(context)
        val installationId = InstallationIdStore(context).getOrCreate()
        val notificationsEnabled =
            NotificationPermissionHelper.status(context) == NotificationPermissionStatus.Granted
        val updated = repository.updatePushDevice(
            installationId = installationId,
            request = UpdatePushDeviceRequest(
                fcmToken = token,
                deviceName = DeviceInfo.deviceName(),
                appVersion = appVersion,
                osVersion = DeviceInfo.osVersion(),
                locale = DeviceInfo.locale(),
                notificationsEnabled = notificationsEnabled,
            ),
        )
        if (updated.isSuccess) {
            statusStore.markRegistered()
            Log.i(TAG, "Push token updated ${FcmTokenRedactor.redact(token)}")
            return true
        }
        // Update failed (e.g. device unknown to the backend): fall back to a full registration.
        return registerNow(context, appVersion)
    }

    /**
     * Discards the boolean so the fire-and-forget launches can share the retry loop.
     */
    internal suspend fun retry(times: Int, block: suspend () -> Boolean) {
        retryReturning(times, block)
    }

    // Retries with exponential backoff (1s, 2s, 4s, ...) between attempts.
    private suspend fun retryReturning(times: Int, block: suspend () -> Boolean): Boolean {
        // With times = 3, a failed attempt 0 waits 1000 ms and a failed attempt 1 waits 2000 ms. A
        // failed attempt 2 returns false with no wait. A times of zero or less returns false
        // without calling block.
        repeat(times) { attempt ->
            if (block()) return true
            if (attempt < times - 1) {
                delay((1 shl attempt) * 1_000L)
            }
        }
        return false
    }
}
