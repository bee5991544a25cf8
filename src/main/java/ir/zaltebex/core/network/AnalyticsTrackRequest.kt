/*
 * Payload for one analytics event: a required event name plus optional context fields that stay
 * null when unused.
 */
package ir.zaltebex.core.network

data class AnalyticsTrackRequest(
    val eventName: String,
    val route: String? = null,
    val categoryId: String? = null,
    val itemId: String? = null,
    val feature: String? = null,
    val searchQuery: String? = null,
    val searchResultsCount: Int? = null
)
