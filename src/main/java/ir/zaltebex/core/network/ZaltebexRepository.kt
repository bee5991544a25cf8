package ir.zaltebex.core.network

import ir.zaltebex.core.model.HomePriceDto
import ir.zaltebex.core.model.MarketTodayDto
import ir.zaltebex.core.model.PriceCategoryDto
import ir.zaltebex.core.model.PriceItemDto
import ir.zaltebex.core.model.TrendingPriceDto
import ir.zaltebex.core.storage.TokenStorage
import java.net.CookieManager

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
    // ═══════════════════════════════════════
    // Public Price Endpoints
    // ═══════════════════════════════════════

    suspend fun getHomePrices(): Result<List<HomePriceDto>> = safeCall { api.getHomePrices() }

    suspend fun getMarketToday(): Result<MarketTodayDto> = safeCall { api.getMarketToday() }

    suspend fun getTrending(): Result<List<TrendingPriceDto>> = safeCall { api.getTrending() }

    suspend fun getCategories(): Result<List<PriceCategoryDto>> = safeCall { api.getCategories() }

    /**
     * The slug is passed to the api unchanged; nothing here checks it for blank or unknown values.
     */
    suspend fun getCategoryItems(slug: String): Result<List<PriceItemDto>> =
        safeCall { api.getCategoryItems(slug) }

}
