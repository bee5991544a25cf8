/*
 * Declares the app's HTTP API as a Retrofit interface: each suspend method is turned by Retrofit
 * into one request built from its annotations, and the reply body is converted into the declared
 * return type. Paths carry no leading slash, so they resolve under the path of the configured base
 * URL. Methods typed with a DTO or Unit throw on a non-2xx reply, while postAnalyticsEvent returns
 * Response<Void> so its status comes back as a value. @Path values are URL-encoded, a nullable
 * @Query left null is dropped from the URL, and getHealth yields an untyped map whose values
 * callers must cast.
 */
package ir.zaltebex.core.network

import ir.zaltebex.core.model.AddWatchlistRequest
import ir.zaltebex.core.model.AuthTokensResponseDto
import ir.zaltebex.core.model.CarPriceVehicleDto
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
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ZaltebexApiService {
    // ── Public endpoints ──
    @GET("api/public/trending")
    suspend fun getTrending(): List<TrendingPriceDto>

    @GET("api/public/prices/home")
    suspend fun getHomePrices(): List<HomePriceDto>

    /**
     * The slug is encoded as one path segment, so a slash inside it becomes %2F rather than adding
     * a path level.
     */
    @GET("api/public/prices/{itemSlug}")
    suspend fun getPriceDetail(@Path("itemSlug") itemSlug: String): PriceDetailDto

    /**
     * Omitting range sends range=7d; any other string is passed through unchecked, so the server
     * decides which values are accepted.
     */
    @GET("api/public/prices/{itemSlug}/history")
    suspend fun getPriceHistory(
        @Path("itemSlug") itemSlug: String,
        @Query("range") range: String = "7d",
    ): PriceHistoryResponseDto

    /**
     * The search text goes out URL-encoded as the q query parameter, with no length or content
     * check in this declaration.
     */
    @GET("api/public/search")
    suspend fun search(@Query("q") query: String): SearchResponseDto

    @GET("api/public/market/today")
    suspend fun getMarketToday(): MarketTodayDto

    @GET("api/public/categories")
    suspend fun getCategories(): List<PriceCategoryDto>

    @GET("api/public/categories/{slug}/items")
    suspend fun getCategoryItems(@Path("slug") slug: String): List<PriceItemDto>

    /**
     * Calling getCategoryPrices("x") requests
     * categories/x/prices?page=1&pageSize=50&sort=sortOrder; callers pass a higher page to walk
     * further pages of the PagedCategoryPricesDto.
     */
    @GET("api/public/categories/{slug}/prices")
    suspend fun getCategoryPrices(
        @Path("slug") slug: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 50,
        @Query("sort") sort: String = "sortOrder",
    ): PagedCategoryPricesDto

    // ── Auth ──
    @POST("api/auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequestDto): OtpRequestResponseDto

    /**
     * Registration answers with the same OtpVerifyResponseDto as verifyOtp, so both sign-in paths
     * can be handled through one response shape.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequestDto): OtpVerifyResponseDto

    @POST("api/auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyDto): OtpVerifyResponseDto

    /**
     * Takes no arguments and sends no body, so whatever identifies the session for refreshing has
     * to reach the server outside this method's parameters.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(): AuthTokensResponseDto

    /**
     * A Unit return discards any reply body, but a non-2xx status still throws instead of
     * completing silently.
     */
    @POST("api/auth/logout")
    suspend fun logout()

    @POST("api/auth/logout-all")
    suspend fun logoutAll()

    @GET("api/auth/session")
    suspend fun session(): SessionResponseDto

    // ── Profile ──
    @GET("api/me")
    suspend fun getMe(): MeResponseDto

    /**
     * Works on the api/me resource and returns MeResponseDto; the api/user/profile pair below is a
     * separate resource that uses UserProfileDto.
     */
    @PATCH("api/me/profile")
    suspend fun updateMeProfile(@Body body: UpdateMeProfileRequest): MeResponseDto

    @GET("api/user/profile")
    suspend fun getProfile(): UserProfileDto

    /**
     * Answered with a UserProfileDto, not the MeResponseDto that updateMeProfile returns.
     */
    @PATCH("api/user/profile")
    suspend fun updateProfile(@Body body: UpdateUserProfileRequest): UserProfileDto

    // ── Lookups ──
    @GET("api/lookups/provinces")
    suspend fun getProvinces(): List<ProvinceLookupDto>

    @GET("api/lookups/provinces/{provinceId}/cities")
    suspend fun getCities(@Path("provinceId") provinceId: String): List<CityLookupDto>

    @GET("api/lookups/categories")
    suspend fun getLookupCategories(): List<CategoryLookupDto>

    @GET("api/lookups/usage-goals")
    suspend fun getUsageGoals(): List<UsageGoalLookupDto>

    // ── Watchlist ──
    @GET("api/user/watchlist")
    suspend fun getWatchlist(): List<WatchlistItemDto>

    /**
     * Returns a WatchlistItemDto for the added entry, so a caller can update a local list without
     * calling getWatchlist again.
     */
    @POST("api/user/watchlist")
    suspend fun addToWatchlist(@Body body: AddWatchlistRequest): WatchlistItemDto

    /**
     * Removal is keyed by the price item's ID in the path, not by an ID of the watchlist entry
     * itself.
     */
    @DELETE("api/user/watchlist/{priceItemId}")
    suspend fun removeFromWatchlist(@Path("priceItemId") priceItemId: String)

    // ── Notifications ──
    @GET("api/user/notifications")
    suspend fun getNotifications(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): PagedNotificationsDto

    /**
     * Returns only the count wrapper, so a badge can refresh without paging through
     * getNotifications.
     */
    @GET("api/user/notifications/unread-count")
    suspend fun getUnreadNotificationCount(): UnreadCountDto

    /**
     * PATCH with no body: the notification ID in the path is the whole request.
     */
    @PATCH("api/user/notifications/{notificationId}/read")
    suspend fun markNotificationRead(@Path("notificationId") notificationId: String)

    @PATCH("api/user/notifications/read-all")
    suspend fun markAllNotificationsRead()

    // ── Alerts ──
    @GET("api/user/alerts")
    suspend fun getAlerts(): List<PriceAlertDto>

    @GET("api/user/alerts/{alertId}")
    suspend fun getAlert(@Path("alertId") alertId: String): PriceAlertDto

    @POST("api/user/alerts")
    suspend fun createAlert(@Body body: CreatePriceAlertRequest): PriceAlertDto

    /**
     * Whole-alert update via PUT with UpdatePriceAlertRequest; status-only changes go through the
     * PATCH in updateAlertStatus with its own request type.
     */
    @PUT("api/user/alerts/{alertId}")
    suspend fun updateAlert(
        @Path("alertId") alertId: String,
        @Body body: UpdatePriceAlertRequest,
    ): PriceAlertDto

    @PATCH("api/user/alerts/{alertId}/status")
    suspend fun updateAlertStatus(
        @Path("alertId") alertId: String,
        @Body body: UpdatePriceAlertStatusRequest,
    ): PriceAlertDto

    /**
     * With a Unit return, success is signalled only by the call completing without throwing.
     */
    @DELETE("api/user/alerts/{alertId}")
    suspend fun deleteAlert(@Path("alertId") alertId: String)

    @GET("api/user/alert-events")
    suspend fun getAlertEvents(): List<PriceAlertEventDto>

    // ── Push devices ──
    @POST("api/push/devices/register")
    suspend fun registerPushDevice(@Body body: RegisterPushDeviceRequest): PushDeviceDto

    /**
     * Devices are addressed by installationId, the same key used by heartbeat, deactivation and
     * the missed-notifications query.
     */
    @PUT("api/push/devices/{installationId}")
    suspend fun updatePushDevice(
        @Path("installationId") installationId: String,
        @Body body: UpdatePushDeviceRequest,
    ): PushDeviceDto

    /**
     * POST with no body: the installationId in the path is all that is sent, and the reply is a
     * device record.
     */
    @POST("api/push/devices/{installationId}/heartbeat")
    suspend fun heartbeatPushDevice(@Path("installationId") installationId: String): PushDeviceDto

    @GET("api/push/devices")
    suspend fun listPushDevices(): PushDeviceListDto

    /**
     * Uses DELETE on the same installationId path that updatePushDevice sends its PUT to.
     */
    @DELETE("api/push/devices/{installationId}")
    suspend fun deactivatePushDevice(@Path("installationId") installationId: String)

    // ── Price detail direct endpoints ──
    @GET("api/prices/items/{id}")
    suspend fun getPriceDetailById(@Path("id") id: String): PriceDetailDto

    /**
     * Returns the same PriceDetailDto as the public getPriceDetail, but is reached under
     * api/prices/items/by-slug instead of api/public/prices.
     */
    @GET("api/prices/items/by-slug/{slug}")
    suspend fun getPriceDetailBySlug(@Path("slug") slug: String): PriceDetailDto

    // ── Health ──
    @GET("api/health")
    suspend fun getHealth(): Map<String, Any>

    // ── Analytics ──
    @POST("api/analytics/event")
    suspend fun postAnalyticsEvent(@Body body: IngestAnalyticsEventRequest): Response<Void>

    // ── Notification ack ──
    @GET("api/notifications/missed")
    suspend fun getMissedNotifications(
        @Query("installationId") installationId: String,
        @Query("after") after: String? = null,
    ): MissedNotificationsResponse

    /**
     * The displayed, opened and received acknowledgements share this shape: the notification ID in
     * the path plus a NotificationAckRequest body, with any reply discarded.
     */
    @POST("api/notifications/{notificationId}/displayed")
    suspend fun ackNotificationDisplayed(
        @Path("notificationId") notificationId: String,
        @Body body: NotificationAckRequest,
    )

    @POST("api/notifications/{notificationId}/opened")
    suspend fun ackNotificationOpened(
        @Path("notificationId") notificationId: String,
        @Body body: NotificationAckRequest,
    )

    @POST("api/notifications/{notificationId}/received")
    suspend fun ackNotificationReceived(
        @Path("notificationId") notificationId: String,
        @Body body: NotificationAckRequest,
    )

    // ── Car Prices ──
    @GET("api/car-prices/vehicles/{id}")
    suspend fun getCarPriceVehicle(@Path("id") id: String): CarPriceVehicleDto

    /**
     * pageIndex goes out under the wire name page and has no default, so every caller must choose
     * it; each null filter is left out of the query, so getCarPrices(1, 20, brand = "x") sends
     * only page, pageSize and brand.
     */
    @GET("api/car-prices/vehicles")
    suspend fun getCarPrices(
        @Query("page") pageIndex: Int,
        @Query("pageSize") pageSize: Int,
        @Query("search") search: String? = null,
        @Query("brand") brand: String? = null,
        @Query("model") model: String? = null,
        @Query("modelYear") modelYear: Int? = null,
        @Query("minPrice") minPrice: Double? = null,
        @Query("maxPrice") maxPrice: Double? = null,
    ): PagedResultDto<CarPriceVehicleDto>
}
