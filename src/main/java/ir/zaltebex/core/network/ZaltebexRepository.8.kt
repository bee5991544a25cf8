package ir.zaltebex.core.network

import ir.zaltebex.core.model.CategoryLookupDto
import ir.zaltebex.core.model.CityLookupDto
import ir.zaltebex.core.model.MeResponseDto
import ir.zaltebex.core.model.ProvinceLookupDto
import ir.zaltebex.core.model.PushDeviceDto
import ir.zaltebex.core.model.RegisterPushDeviceRequest
import ir.zaltebex.core.model.UpdateMeProfileRequest
import ir.zaltebex.core.model.UsageGoalLookupDto
import javax.inject.Inject

/**
 * Holds no state besides the api, so nothing is cached here and every call goes to the service
 * through safeCall.
 */
class ZaltebexRepository @Inject constructor(
    private val api: ZaltebexApiService,
) {

    /**
     * The returned profile is not stored here, so callers must keep their own copy current.
     */
    suspend fun updateMeProfile(request: UpdateMeProfileRequest): Result<MeResponseDto> =
        safeCall { api.updateMeProfile(request) }

    // -- location lookups -------------------------------------------------------
    suspend fun getProvinces(): Result<List<ProvinceLookupDto>> = safeCall { api.getProvinces() }
    /**
     * provinceId is passed through unchecked, so an empty or unknown id reaches the service as is.
     */
    suspend fun getCities(provinceId: String): Result<List<CityLookupDto>> =
        safeCall { api.getCities(provinceId) }

    // -- usage goals ------------------------------------------------------------
    suspend fun getUsageGoals(): Result<List<UsageGoalLookupDto>> = safeCall { api.getUsageGoals() }

    // all lookup categories
    suspend fun getLookupCategories(): Result<List<CategoryLookupDto>> =
        safeCall { api.getLookupCategories() }

    // -- notifications ----------------------------------------------------------
    // register the push device with the backend
    suspend fun registerPushDevice(request: RegisterPushDeviceRequest): Result<PushDeviceDto> =
        safeCall { api.registerPushDevice(request) }

}
