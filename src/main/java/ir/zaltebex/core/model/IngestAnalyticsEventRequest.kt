/*
 * Immutable payload for one analytics event: name, time, visitor and platform, with optional
 * context.
 */
package ir.zaltebex.core.model

/**
 * Only the first four fields are required; the rest default to null.
 */
data class IngestAnalyticsEventRequest(
    val eventName:         String,
    val occurredAt:        String,
    val visitorId:         String,
    val platform:          String,
    val route:             String? = null,
    val categoryId:        String? = null,
    val itemId:            String? = null,
    val feature:           String? = null,
    val searchQuery:       String? = null,
    val searchResultsCount: Int? = null,
)
