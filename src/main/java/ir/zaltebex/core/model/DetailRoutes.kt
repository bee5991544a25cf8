/*
 * Decides whether an item is a car, by its item type or by its detail route.
 */
package ir.zaltebex.core.model

object DetailRoutes {
    /**
     * Captures the one segment after /car-prices/, with an optional trailing slash:
     * "/car-prices/abc/" gives "abc".
     */
    private val carPricesPattern = Regex("^/car-prices/([^/]+)/?$")

    fun carVehicleId(detailRoute: String?): String? =
        detailRoute?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { route ->
                carPricesPattern.find(route)?.groupValues?.getOrNull(1)
            }

    /**
     * Null or unrecognised types fall back to the route check.
     */
    fun isCar(itemType: String?, detailRoute: String?): Boolean =
        when (itemType?.trim()?.lowercase().orEmpty()) {
            "car-prices", "car", "cars" -> true
            else -> carVehicleId(detailRoute) != null
        }
}

internal fun String.isEmptyGuid(): Boolean = equals("00000000-0000-0000-0000-000000000000", ignoreCase = true)
