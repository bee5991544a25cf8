/*
 * Turns each backend call into a Kotlin Result whose failure value is always a
 * ZaltebexApiException. Every public method runs its API call inside safeCall, which catches any
 * throwable and hands it to mapError; HTTP errors go on to mapHttpException, which reads a "code"
 * field from the error body through parseApiErrorCode. The auth methods share state through
 * tokenStorage: verifyOtp, register and refreshSession write the access token, logout clears it
 * along with the cookie store, and isAuthenticated reads it. Hooks on ApiClient run after a
 * successful login and before logout.
 */
package ir.zaltebex.core.network

import ir.zaltebex.core.model.AddWatchlistRequest
import ir.zaltebex.core.model.AuthTokensResponseDto
import ir.zaltebex.core.model.CarPriceVehicleDto
import ir.zaltebex.core.model.CarPricesQuery
import ir.zaltebex.core.model.CategoryLookupDto
import ir.zaltebex.core.model.CityLookupDto
import ir.zaltebex.core.model.CreatePriceAlertRequest
import ir.zaltebex.core.model.HomePriceDto
import ir.zaltebex.core.model.IngestAnalyticsEventRequest
import ir.zaltebex.core.model.MarketTodayDto
import ir.zaltebex.core.model.MeResponseDto
import ir.zaltebex.core.model.MissedNotificationsResponse
import ir.zaltebex.core.model.NotificationAckRequest
import ir.zaltebex.core.model.OtpRequestDto
import ir.zaltebex.core.model.OtpRequestResponseDto
import ir.zaltebex.core.model.OtpVerifyDto
import ir.zaltebex.core.model.OtpVerifyResponseDto
import ir.zaltebex.core.model.PagedCategoryPricesDto
import ir.zaltebex.core.model.PagedNotificationsDto
import ir.zaltebex.core.model.PagedResultDto
import ir.zaltebex.core.model.PriceAlertDto
import ir.zaltebex.core.model.PriceAlertEventDto
import ir.zaltebex.core.model.PriceCategoryDto
import ir.zaltebex.core.model.PriceDetailDto
import ir.zaltebex.core.model.PriceHistoryResponseDto
import ir.zaltebex.core.model.PriceItemDto
import ir.zaltebex.core.model.ProvinceLookupDto
import ir.zaltebex.core.model.PushDeviceDto
import ir.zaltebex.core.model.PushDeviceListDto
import ir.zaltebex.core.model.RegisterPushDeviceRequest
import ir.zaltebex.core.model.RegisterRequestDto
import ir.zaltebex.core.model.SearchResponseDto
import ir.zaltebex.core.model.SessionResponseDto
import ir.zaltebex.core.model.TrendingPriceDto
import ir.zaltebex.core.model.UnreadCountDto
import ir.zaltebex.core.model.UpdateMeProfileRequest
import ir.zaltebex.core.model.UpdatePriceAlertRequest
import ir.zaltebex.core.model.UpdatePriceAlertStatusRequest
import ir.zaltebex.core.model.UpdatePushDeviceRequest
import ir.zaltebex.core.model.UpdateUserProfileRequest
import ir.zaltebex.core.model.UsageGoalLookupDto
import ir.zaltebex.core.model.UserProfileDto
import ir.zaltebex.core.model.WatchlistItemDto
import ir.zaltebex.core.storage.TokenStorage
import java.io.IOException
import java.net.ConnectException
import java.net.CookieManager
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

/**
 * Wraps ZaltebexApiService so each price request runs through safeCall and comes back as a Kotlin
 * Result rather than the bare response.
 */
class ZaltebexRepository(
    private val api: ZaltebexApiService,
    private val tokenStorage: TokenStorage,
    private val cookieManager: CookieManager,
    private val baseUrl: String,
    private val deviceId: String = "",
) {
    // ── Public price endpoints ──

    suspend fun getHomePrices(): Result<List<HomePriceDto>> = safeCall { api.getHomePrices() }

    suspend fun getMarketToday(): Result<MarketTodayDto> = safeCall { api.getMarketToday() }

    suspend fun getTrending(): Result<List<TrendingPriceDto>> = safeCall { api.getTrending() }

    suspend fun getCategories(): Result<List<PriceCategoryDto>> = safeCall { api.getCategories() }

    /**
     * Returns the category's items as a plain list; getCategoryPrices below is the paged, sorted
     * variant for the same slug.
     */
    suspend fun getCategoryItems(slug: String): Result<List<PriceItemDto>> =
        safeCall { api.getCategoryItems(slug) }

    /**
     * With no arguments this asks for page 1 with 20 entries sorted by "demand_desc"; the values
     * are passed on unchanged, with no range check.
     */
    suspend fun getCategoryPrices(
        slug: String,
        page: Int = 1,
        pageSize: Int = 20,
        sort: String = "demand_desc",
    ): Result<PagedCategoryPricesDto> = safeCall {
        api.getCategoryPrices(
            slug = slug,
            page = page,
            pageSize = pageSize,
            sort = sort,
        )
    }

    /**
     * Three separate lookups for one detail type, each going to its own endpoint; the caller picks
     * the one matching the key it holds.
     */
    suspend fun getPriceDetail(itemSlug: String): Result<PriceDetailDto> = safeCall {
        api.getPriceDetail(itemSlug)
    }

    suspend fun getPriceDetailById(id: String): Result<PriceDetailDto> = safeCall {
        api.getPriceDetailById(id)
    }

    suspend fun getPriceDetailBySlug(slug: String): Result<PriceDetailDto> = safeCall {
        api.getPriceDetailBySlug(slug)
    }

    /**
     * The range string defaults to "7d" and is forwarded as is to the history endpoint.
     */
    suspend fun getPriceHistory(
        itemSlug: String,
        range: String = "7d",
    ): Result<PriceHistoryResponseDto> = safeCall {
        api.getPriceHistory(itemSlug, range)
    }

    suspend fun search(query: String): Result<SearchResponseDto> = safeCall { api.search(query) }

    suspend fun getCarPrices(query: CarPricesQuery): Result<PagedResultDto<CarPriceVehicleDto>> = safeCall {
        // Blank search, brand and model strings become null, so a cleared text field is sent the
        // same way as an unset filter; numeric filters pass through untouched.
        val page = api.getCarPrices(
            pageIndex = query.pageIndex,
            pageSize = query.pageSize,
            search = query.search?.takeIf { it.isNotBlank() },
            brand = query.brand?.takeIf { it.isNotBlank() },
            model = query.model?.takeIf { it.isNotBlank() },
            modelYear = query.modelYear,
            minPrice = query.minPrice,
            maxPrice = query.maxPrice,
        )
        // Logging runs inside safeCall, so an exception thrown while logging turns the fetched
        // page into a failure Result.
        CarPricesDiagnostics.logPageResult(query, page)
        page
    }

    suspend fun getCarPriceVehicle(id: String): Result<CarPriceVehicleDto> = safeCall { api.getCarPriceVehicle(id) }

    // ── Auth ──

    suspend fun requestOtp(phone: String): Result<OtpRequestResponseDto> = safeCall {
        // The constructor's deviceId is attached to every OTP request, so the device identity is
        // fixed for this repository's lifetime.
        api.requestOtp(
            OtpRequestDto(
                phone = phone,
                deviceId = deviceId,
            ),
        )
    }

    /**
     * A response without a session still counts as success; the token is saved and the login hook
     * runs only when a session is present.
     */
    suspend fun verifyOtp(
        phone: String,
        code: String,
        challengeId: String? = null,
    ): Result<OtpVerifyResponseDto> = safeCall {
        val response = api.verifyOtp(
            OtpVerifyDto(
                phone = phone,
                code = code,
                deviceId = deviceId,
                challengeId = challengeId,
            ),
        )
        // The token is saved inside safeCall, so a storage failure here becomes a failure Result
        // rather than a thrown exception.
        response.session?.let { session ->
            tokenStorage.saveAccessToken(
                token = session.accessToken,
                expiresInSeconds = session.expiresInSeconds,
            )
        }
        response
    }.onSuccess { response ->
        if (response.session != null) {
            // This runs in onSuccess, outside safeCall, so an exception thrown by the hook reaches
            // the caller instead of being wrapped in the Result.
            ApiClient.onAfterLogin?.invoke()
        }
    }

    /**
     * Registers the account, sending this device's deviceId along, and stores
     * the access token of the returned session.
     */
    suspend fun register(
        registrationToken: String,
        name: String,
        acceptedTerms: Boolean,
        referralCode: String?,
    ): Result<OtpVerifyResponseDto> {
        // Unlike verifyOtp, registration treats a missing session as failure, so a successful
        // Result here always means a token was saved.
        val result = safeCall {
            val response = api.register(
                RegisterRequestDto(
                    registrationToken = registrationToken,
                    name = name,
                    acceptedTerms = acceptedTerms,
                    referralCode = referralCode?.takeIf { it.isNotBlank() },
                    deviceId = deviceId,
                )
            )
            // error() throws IllegalStateException, which mapError routes to its final branch, so
            // the caller sees kind UNKNOWN and neither the token write nor the hook happens.
            val session = response.session
                ?: error("Registration response did not include a session.")
            tokenStorage.saveAccessToken(session.accessToken, session.expiresInSeconds)
            response
        }
        // Runs the post-login hook only once registration has succeeded.
        if (result.isSuccess) ApiClient.onAfterLogin?.invoke()
        return result
    }

    /** Refreshes the session and stores the new access token. */
    suspend fun refreshSession(): Result<AuthTokensResponseDto> = safeCall {
        // If the refresh call throws, the save below is skipped and the previously stored token is
        // left as it was.
        val response = api.refresh()
        tokenStorage.saveAccessToken(response.accessToken, response.expiresInSeconds)
        response
    }

    /**
     * Logs out all sessions on the server, then clears the local access token
     * and cookies.
     */
    suspend fun logout(): Result<Unit> = safeCall {
        // A failing pre-logout hook does not stop the logout.
        runCatching { ApiClient.onBeforeLogout?.invoke() }
        // The server call comes first; if it throws, the token and cookie clearing below are
        // skipped and the Result is a failure with local state intact.
        api.logoutAll()
        tokenStorage.clear()
        // Clearing cookies matters as well as the token, because the shared CookieManager would
        // otherwise keep sending any session cookies on later requests.
        cookieManager.cookieStore.removeAll()
    }

    suspend fun getSession(): Result<SessionResponseDto> = safeCall { api.session() }

    // ── Watchlist ──

    suspend fun getWatchlist(): Result<List<WatchlistItemDto>> = safeCall { api.getWatchlist() }

    /**
     * Convenience overload that builds the request from a slug and delegates to the request-based
     * version.
     */
    suspend fun addToWatchlist(itemSlug: String): Result<WatchlistItemDto> =
        addToWatchlist(AddWatchlistRequest(itemSlug = itemSlug))

    suspend fun addToWatchlist(request: AddWatchlistRequest): Result<WatchlistItemDto> =
        safeCall { api.addToWatchlist(request) }

    /**
     * The trailing Unit makes the block yield Unit whatever the API method returns, matching the
     * declared Result<Unit>.
     */
    suspend fun removeFromWatchlist(priceItemId: String): Result<Unit> =
        safeCall { api.removeFromWatchlist(priceItemId); Unit }

    // ── Price alerts ──

    suspend fun getAlerts(): Result<List<PriceAlertDto>> =
        safeCall { api.getAlerts() }

    suspend fun getAlert(alertId: String): Result<PriceAlertDto> =
        safeCall { api.getAlert(alertId) }

    suspend fun createAlert(request: CreatePriceAlertRequest): Result<PriceAlertDto> =
        safeCall { api.createAlert(request) }

    suspend fun updateAlert(alertId: String, request: UpdatePriceAlertRequest): Result<PriceAlertDto> =
        safeCall { api.updateAlert(alertId, request) }

    /**
     * The boolean is wrapped in UpdatePriceAlertStatusRequest, so only the active flag is sent,
     * not the whole alert.
     */
    suspend fun updateAlertStatus(alertId: String, isActive: Boolean): Result<PriceAlertDto> =
        safeCall { api.updateAlertStatus(alertId, UpdatePriceAlertStatusRequest(isActive)) }

    suspend fun deleteAlert(alertId: String): Result<Unit> =
        safeCall { api.deleteAlert(alertId) }

    suspend fun getAlertEvents(): Result<List<PriceAlertEventDto>> =
        safeCall { api.getAlertEvents() }

    // ── Notifications ──

    suspend fun getNotifications(
        page: Int = 1,
        pageSize: Int = 20
    ): Result<PagedNotificationsDto> = safeCall { api.getNotifications(page, pageSize) }

    suspend fun getMe(): Result<MeResponseDto> = safeCall { api.getMe() }

    suspend fun getUnreadNotificationCount(): Result<UnreadCountDto> = safeCall { api.getUnreadNotificationCount() }
    /**
     * As with removeFromWatchlist, the explicit Unit discards the API's return value.
     */
    suspend fun markNotificationRead(notificationId: String): Result<Unit> = safeCall {
        api.markNotificationRead(notificationId)
        Unit
    }
    suspend fun markAllNotificationsRead(): Result<Unit> = safeCall {
        api.markAllNotificationsRead()
        Unit
    }

    // ── Profile ──
    suspend fun getProfile(): Result<UserProfileDto> = safeCall { api.getProfile() }
    /**
     * updateProfile returns UserProfileDto while updateMeProfile returns MeResponseDto; each one
     * maps to its own endpoint and request type.
     */
    suspend fun updateProfile(request: UpdateUserProfileRequest): Result<UserProfileDto> = safeCall { api.updateProfile(request) }

    suspend fun updateMeProfile(request: UpdateMeProfileRequest): Result<MeResponseDto> =
        safeCall { api.updateMeProfile(request) }

    // ── Lookups ──
    suspend fun getProvinces(): Result<List<ProvinceLookupDto>> = safeCall { api.getProvinces() }
    /**
     * Cities are fetched per province, so the province id must come from a getProvinces result
     * first.
     */
    suspend fun getCities(provinceId: String): Result<List<CityLookupDto>> =
        safeCall { api.getCities(provinceId) }

    suspend fun getUsageGoals(): Result<List<UsageGoalLookupDto>> = safeCall { api.getUsageGoals() }

    // all lookup categories
    suspend fun getLookupCategories(): Result<List<CategoryLookupDto>> =
        safeCall { api.getLookupCategories() }

    // ── Push devices ──
    // register the push device with the backend
    suspend fun registerPushDevice(request: RegisterPushDeviceRequest): Result<PushDeviceDto> =
        safeCall { api.registerPushDevice(request) }

    // Push delivery devices, addressed by installation id.
    suspend fun updatePushDevice(installationId: String, request: UpdatePushDeviceRequest) =
        safeCall { api.updatePushDevice(installationId, request) }
    /**
     * With no declared type, these methods return a Result of whatever the matching API method
     * returns.
     */
    suspend fun deactivatePushDevice(installationId: String) =
        safeCall { api.deactivatePushDevice(installationId) }
    suspend fun listPushDevices() =
        safeCall { api.listPushDevices() }
    // App-open/heartbeat for this device.
    suspend fun heartbeatPushDevice(installationId: String) =
        safeCall { api.heartbeatPushDevice(installationId) }

    // Received/displayed acknowledgements for a delivered notification.
    suspend fun ackNotificationReceived(notificationId: String, request: NotificationAckRequest) =
        safeCall { api.ackNotificationReceived(notificationId, request) }
    suspend fun ackNotificationDisplayed(notificationId: String, request: NotificationAckRequest) =
        safeCall { api.ackNotificationDisplayed(notificationId, request) }

    suspend fun ackNotificationOpened(notificationId: String, request: NotificationAckRequest): Result<Unit> =
        safeCall {
            api.ackNotificationOpened(notificationId, request)
        }

    /**
     * With after left null, no cursor value is passed, so what comes back depends entirely on the
     * server's default.
     */
    suspend fun getMissedNotifications(
        installationId: String,
        after: String? = null
    ): Result<MissedNotificationsResponse> =
        safeCall { api.getMissedNotifications(installationId, after) }

    suspend fun postAnalyticsEvent(body: IngestAnalyticsEventRequest): Result<Unit> =
        safeCall {
            // The API hands back a Retrofit Response here, which does not throw on an error status
            // by itself.
            val response = api.postAnalyticsEvent(body)
            if (!response.isSuccessful) {
                // Throwing HttpException sends a non-2xx status through mapHttpException, so
                // analytics failures carry the same status code and error code as the other calls.
                throw HttpException(response)
            }
        }

    /**
     * Reads local storage only: no network call and no Result wrapping, so it can report true even
     * after the server has dropped the session.
     */
    suspend fun isAuthenticated(): Boolean = tokenStorage.isLoggedIn()

    /**
     * Every failure path of every public method goes through here, including exceptions from token
     * storage or logging inside the block.
     */
    private suspend fun <T> safeCall(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: Throwable) {
            // Example: an UnknownHostException from a lookup becomes Result.failure holding a
            // ZaltebexApiException of kind NO_INTERNET, with the original kept as its cause.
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
        // The body is parsed for every HTTP error, but only the 409 branches use the parsed code;
        // it is still stored as errorCode on the exception for callers.
        val apiCode = parseApiErrorCode(error)
        // Branches are checked in order. Example: 409 with "alert_limit" gets the alert-limit
        // message; 409 with no parsed code or any other code falls through to the generic message
        // with "(409)".
        val message = when {
            code == 401 -> "دسترسی غیرمجاز (401). احراز هویت لازم است."
            code == 403 -> "دسترسی ممنوع (403)."
            code == 409 && apiCode == "alert_duplicate" -> "این هشدار قبلاً ثبت شده است."
            code == 409 && apiCode == "alert_limit" -> "حداکثر تعداد هشدار فعال پر شده است."
            // Any status from 500 to 599 shares one server-error message that includes the actual
            // code.
            code in 500..599 -> "خطای سرور ($code). لاگ API را بررسی کنید."
            else -> "خطا در ارتباط با سرور ($code)"
        }
        // Every HTTP failure has kind HTTP; the split between 401, 409 and the rest lives only in
        // statusCode, errorCode and the message text.
        return ZaltebexApiException(
            message = message,
            kind = ApiErrorKind.HTTP,
            statusCode = code,
            errorCode = apiCode,
            cause = error
        )
    }

    private fun parseApiErrorCode(error: HttpException): String? {
        return try {
            // A missing response or error body becomes an empty string, so the regex finds nothing
            // and the method returns null.
            val body = error.response()?.errorBody()?.string().orEmpty()
            // Takes the first "code" string field anywhere in the body, allowing spaces around the
            // colon. Example: for {"code": "alert_duplicate", "message": "x"} it returns
            // "alert_duplicate".
            Regex("\"code\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.getOrNull(1)
        } catch (_: Exception) {
            // Any exception while reading the body is swallowed, so a bad error body never stops
            // mapHttpException from producing its exception.
            null
        }
    }
}
