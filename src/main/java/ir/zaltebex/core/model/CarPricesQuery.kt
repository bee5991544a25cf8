/*
 * Bundles paging settings with optional brand, model, year, text and price-range filters for a car
 * price query; every filter defaults to null.
 */
package ir.zaltebex.core.model

data class CarPricesQuery(
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
    val search: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val modelYear: Int? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null
)
