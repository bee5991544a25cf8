package ir.zaltebex.core.network

import ir.zaltebex.core.model.IngestAnalyticsEventRequest
import ir.zaltebex.core.model.MissedNotificationsResponse
import ir.zaltebex.core.model.NotificationAckRequest
import ir.zaltebex.core.storage.TokenStorage
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

// Notification acknowledgement, missed-notification and analytics calls, the authentication
// check, and the helpers that turn failures into ZaltebexApiException values.
class ZaltebexRepository(
    private val api: ZaltebexApiService,
    private val tokenStorage: TokenStorage
) {
    suspend fun ackNotificationOpened(notificationId: String, request: NotificationAckRequest): Result<Unit> =
        safeCall {
            api.ackNotificationOpened(notificationId, request)
        }

    suspend fun getMissedNotifications(
        installationId: String,
        after: String? = null
    ): Result<MissedNotificationsResponse> =
        safeCall { api.getMissedNotifications(installationId, after) }

    suspend fun postAnalyticsEvent(body: IngestAnalyticsEventRequest): Result<Unit> =
        safeCall {
            val response = api.postAnalyticsEvent(body)
            // A Response result does not throw on non-2xx codes, so the failure is raised here to
            // go through mapHttpException like the other calls.
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
        }

    suspend fun isAuthenticated(): Boolean = tokenStorage.isLoggedIn()

    /**
     * Any Throwable from block becomes a failed Result through mapError; callers never see the raw
     * exception.
     */
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            Result.failure(mapError(e))
        }

    /**
     * Order matters: SocketTimeoutException, UnknownHostException, ConnectException and
     * SSLException are all IOException subclasses, so they must be matched before the IOException
     * branch or they would all map to SERVER_UNREACHABLE. An existing ZaltebexApiException is
     * returned as is, so it is never wrapped twice.
     */
    private fun mapError(error: Throwable): ZaltebexApiException =
        when (error) {
            is ZaltebexApiException -> error
            is HttpException -> mapHttpException(error)
            is SocketTimeoutException ->
                ZaltebexApiException(
                    "مهلت اتصال به سرور تمام شد. ${ApiClient.baseUrl()} را بررسی کنید.",
                    ApiErrorKind.TIMEOUT,
                    cause = error
                )
            is UnknownHostException ->
                ZaltebexApiException(
                    "اینترنت در دسترس نیست یا آدرس سرور نامعتبر است.",
                    ApiErrorKind.NO_INTERNET,
                    cause = error
                )
            is ConnectException ->
                ZaltebexApiException(
                    "سرور در دسترس نیست. API را اجرا کنید یا adb reverse tcp:5000 tcp:5000 را بزنید.",
                    ApiErrorKind.SERVER_UNREACHABLE,
                    cause = error
                )
            is SSLException ->
                ZaltebexApiException(
                    "خطای SSL در اتصال امن به سرور.",
                    ApiErrorKind.SSL,
                    cause = error
                )
            is IOException ->
                ZaltebexApiException(
                    "اتصال به سرور برقرار نشد. API را روی ${ApiClient.baseUrl()} بررسی کنید.",
                    ApiErrorKind.SERVER_UNREACHABLE,
                    cause = error
                )
            else ->
                ZaltebexApiException(
                    "خطای ناشناخته در دریافت داده",
                    ApiErrorKind.UNKNOWN,
                    cause = error
                )
        }

    private fun mapHttpException(error: HttpException): ZaltebexApiException {
        val code = error.code()
        val apiCode = parseApiErrorCode(error)
        val message = when {
            code == 401 -> "دسترسی غیرمجاز (401). احراز هویت لازم است."
            code == 403 -> "دسترسی ممنوع (403)."
            // A 409 with any other or missing apiCode falls through to the generic message.
            code == 409 && apiCode == "alert_duplicate" -> "این هشدار قبلاً ثبت شده است."
            code == 409 && apiCode == "alert_limit" -> "حداکثر تعداد هشدار فعال پر شده است."
            code in 500..599 -> "خطای سرور ($code). لاگ API را بررسی کنید."
            else -> "خطا در ارتباط با سرور ($code)"
        }
        return ZaltebexApiException(
            userMessage = message,
            kind = ApiErrorKind.HTTP,
            httpCode = code,
            apiCode = apiCode,
            cause = error
        )
    }

    /**
     * Takes the first "code" string in the error body; for {"code":"alert_limit"} this gives
     * "alert_limit". An empty body, no match or a read error all give null.
     */
    private fun parseApiErrorCode(error: HttpException): String? {
        return try {
            val body = error.response()?.errorBody()?.string().orEmpty()
            Regex("\"code\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.getOrNull(1)
        } catch (_: Exception) {
            null
        }
    }
}
