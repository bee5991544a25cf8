/*
 * Holds watchlist item fields, each nullable and null unless given.
 */
package ir.zaltebex.core.model

data class AddWatchlistRequest(
    val itemSlug: String? = null,
    val trackableItemId: String? = null,
    val itemType: String? = null,
)
