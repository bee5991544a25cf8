package ir.zaltebex.core.network

import ir.zaltebex.core.model.CarPriceVehicleDto
import ir.zaltebex.core.model.CarPricesQuery
import ir.zaltebex.core.model.OtpRequestDto
import ir.zaltebex.core.model.OtpRequestResponseDto
import ir.zaltebex.core.model.OtpVerifyDto
import ir.zaltebex.core.model.OtpVerifyResponseDto
import ir.zaltebex.core.model.PagedResultDto
import ir.zaltebex.core.model.SearchResponseDto
import ir.zaltebex.core.storage.TokenStorage

/**
 * Repository facade for remote vehicle price data and OTP login flows.
 */
class ZaltebexRepository(
    private val api: ZaltebexApiService,
    private val tokenStorage: TokenStorage,
    private val deviceId: String,
) {

    suspend fun search(query: String): Result<SearchResponseDto> = safeCall { api.search(query) }

    suspend fun getCarPrices(query: CarPricesQuery): Result<PagedResultDto<CarPriceVehicleDto>> = safeCall {
        // Blank search, brand or model text is sent as null rather than an empty string; numeric
        // filters pass through unchanged.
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
        CarPricesDiagnostics.logPageResult(query, page)
        page
    }

    suspend fun getCarPriceVehicle(id: String): Result<CarPriceVehicleDto> = safeCall { api.getCarPriceVehicle(id) }

    /**
     * Every OTP request and verification carries the same constructor-supplied deviceId.
     */
    suspend fun requestOtp(phone: String): Result<OtpRequestResponseDto> = safeCall {
        api.requestOtp(
            OtpRequestDto(
                phoneNumber = phone,
                deviceId = deviceId,
            ),
        )
    }

    suspend fun verifyOtp(
        phone: String,
        code: String,
        challengeId: String? = null,
    ): Result<OtpVerifyResponseDto> = safeCall {
        val response = api.verifyOtp(
            OtpVerifyDto(
                phoneNumber = phone,
                code = code,
                deviceId = deviceId,
                challengeId = challengeId,
            ),
        )
        // A response without a session leaves any previously stored token unchanged.
        response.session?.let { session ->
            tokenStorage.saveAccessToken(
                token = session.accessToken,
                expiresInSeconds = session.expiresInSeconds,
            )
        }
        response
    }.onSuccess { response ->
        if (response.session != null) {
            // Runs only after safeCall returned success with a session, so the access token is
            // already stored when the post-login hook fires; a null hook is skipped.
            ApiClient.onAfterLogin?.invoke()
        }
    }

}
