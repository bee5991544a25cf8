/*
 * Price source keys for alerts. DEFAULT holds the same value as MIN.
 */
package ir.zaltebex.core.model

/** منبع قیمت هشدار */
object AlertPriceBases {
    const val ANY_SOURCE = "anySource"
    const val AVERAGE = "average"
    const val DEFAULT = "min"
    const val MAX = "max"
    const val MIN = "min"
}
