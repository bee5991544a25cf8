package ir.zaltebex.core.network

import ir.zaltebex.core.model.PagedCategoryPricesDto
import ir.zaltebex.core.model.PriceDetailDto
import ir.zaltebex.core.model.PriceHistoryResponseDto

/**
 * Each method passes its api call through safeCall, so callers receive a Result rather than the
 * bare response.
 */
class ZaltebexRepository(
    private val api: ZaltebexApiService
) {

    /**
     * Callers that omit the arguments get page 1 with 20 items, sorted by "demand_desc".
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
     * Callers that omit range get the "7d" history.
     */
    suspend fun getPriceHistory(
        itemSlug: String,
        range: String = "7d",
    ): Result<PriceHistoryResponseDto> = safeCall {
        api.getPriceHistory(itemSlug, range)
    }

}
