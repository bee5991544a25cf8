package ir.zaltebex.core.network

import ir.zaltebex.core.model.AddWatchlistRequest
import ir.zaltebex.core.model.CreatePriceAlertRequest
import ir.zaltebex.core.model.PriceAlertDto
import ir.zaltebex.core.model.WatchlistItemDto

/**
 * Watchlist and price alert calls, each wrapping the API service in a safe call.
 */
class ZaltebexRepository(private val api: ZaltebexApiService) {

    // ── Watchlist ─────────────────────────────────────────────────────────────

    suspend fun addToWatchlist(itemSlug: String): Result<WatchlistItemDto> =
        addToWatchlist(AddWatchlistRequest(itemSlug = itemSlug))

    /**
     * The slug-only overload builds its request and delegates here, so both entry points share one
     * safeCall wrapper.
     */
    suspend fun addToWatchlist(request: AddWatchlistRequest): Result<WatchlistItemDto> =
        safeCall { api.addToWatchlist(request) }

    /**
     * The trailing Unit drops whatever the API call returns, so callers learn only whether the
     * removal succeeded or failed.
     */
    suspend fun removeFromWatchlist(priceItemId: String): Result<Unit> =
        safeCall { api.removeFromWatchlist(priceItemId); Unit }

    // ── Price Alerts ───────────────────────────────────────────────────────────

    suspend fun getAlerts(): Result<List<PriceAlertDto>> =
        safeCall { api.getAlerts() }

    suspend fun getAlert(alertId: String): Result<PriceAlertDto> =
        safeCall { api.getAlert(alertId) }

    suspend fun createAlert(request: CreatePriceAlertRequest): Result<PriceAlertDto> =
        safeCall { api.createAlert(request) }

}
