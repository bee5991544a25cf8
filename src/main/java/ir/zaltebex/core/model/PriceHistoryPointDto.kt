/*
 * A single price history point with time, price, change, trust and demo flag.
 */
package ir.zaltebex.core.model

data class PriceHistoryPointDto(
    val snapshotTime: String,
    val price: Double,
    val changePercent: Double,
    val trustScore: Double,
    val isDemo: Boolean
)
