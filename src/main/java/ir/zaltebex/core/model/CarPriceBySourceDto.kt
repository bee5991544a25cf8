/*
 * One source's price record in toman; only source and availabilityStatus are required, and
 * isAvailable defaults to false.
 */
package ir.zaltebex.core.model

data class CarPriceBySourceDto(
    val source: String,
    val marketPriceToman: Long? = null,
    val factoryPriceToman: Long? = null,
    val changeAmountToman: Long? = null,
    val changePercent: Double? = null,
    val availabilityStatus: String,
    val lastUpdatedAt: String? = null,
    val scrapedAt: String? = null,
    val sourceUpdatedAt: String? = null,
    val sourceUrl: String? = null,
    val isAvailable: Boolean = false,
)
