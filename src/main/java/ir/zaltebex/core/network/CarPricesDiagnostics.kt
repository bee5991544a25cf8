/*
 * Writes debug log lines about car-price paging: each fetched page with a reconstructed request
 * URL and its item and total counts, and how many vehicles were rendered out of the total.
 */
package ir.zaltebex.core.network

import android.util.Log
import ir.zaltebex.core.model.CarPriceVehicleDto
import ir.zaltebex.core.model.CarPricesQuery
import ir.zaltebex.core.model.PagedResultDto

object CarPricesDiagnostics {
    private const val TAG = "ZaltebexCarPrices"

    fun logPageResult(query: CarPricesQuery, result: PagedResultDto<CarPriceVehicleDto>) {
        logDebug("GET ${buildEndpointUrl(query)} -> ${result.items.size} of ${result.totalCount} vehicles")
    }

    fun logRenderedCount(renderedCount: Int, totalCount: Int) {
        logDebug("rendered $renderedCount of $totalCount vehicles")
    }

    /**
     * Rebuilds the URL only for logging. Parameters appear in a fixed order, and blank text
     * filters and null numbers are left out. Values are not URL-encoded. For example, page 1, size
     * 20 and brand X with nothing else gives
     * base/api/car-prices/vehicles?page=1&pageSize=20&brand=X.
     */
    private fun buildEndpointUrl(query: CarPricesQuery): String {
        // Trimming the trailing slash keeps the path from gaining a double slash.
        val base = ApiClient.baseUrl().trimEnd('/')
        val params = buildList {
            add("page=${query.pageIndex}")
            add("pageSize=${query.pageSize}")
            query.search?.takeIf { it.isNotBlank() }?.let { add("search=$it") }
            query.brand?.takeIf { it.isNotBlank() }?.let { add("brand=$it") }
            query.model?.takeIf { it.isNotBlank() }?.let { add("model=$it") }
            query.modelYear?.let { add("modelYear=$it") }
            query.minPrice?.let { add("minPrice=$it") }
            query.maxPrice?.let { add("maxPrice=$it") }
        }
        return "$base/api/car-prices/vehicles?${params.joinToString(separator = "&")}"
    }
    /**
     * Swallows anything Log.d throws, such as in local JVM tests, so logging can never break the
     * caller.
     */
    private fun logDebug(message: String) {
        try {
            Log.d(TAG, message)
        } catch (_: Throwable) {
        }
    }
}
