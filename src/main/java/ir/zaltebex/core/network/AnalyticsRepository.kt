/*
 * Turns an analytics event into a sanitized ingest request and sends it off the caller's thread.
 * track launches a coroutine on scope that runs buildPayload and passes a non-null result to send.
 * A null from buildPayload silently drops the event. Both the launch and the coroutine body
 * swallow any Throwable. The default scope uses a SupervisorJob, so one failed event does not
 * cancel the scope for later ones.
 */
package ir.zaltebex.core.network

import ir.zaltebex.core.model.AnalyticsCatalog
import ir.zaltebex.core.model.IngestAnalyticsEventRequest
import ir.zaltebex.core.storage.VisitorIdProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Android analytics event ingest.
 * Fire-and-forget: failures never throw to UI.
 */
class AnalyticsRepository(
	private val visitorIdStore: VisitorIdProvider,
	private val send: suspend (IngestAnalyticsEventRequest) -> Result<Unit>,
	private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
	private val nowIso: () -> String = { Instant.now().toString() },
) {

	fun track(
		eventName: String,
		route: String? = null,
		categoryId: String? = null,
		itemId: String? = null,
		feature: String? = null,
		searchQuery: String? = null,
		searchResultsCount: Int? = null,
		occurredAt: String? = null,
	) {
		try {
			scope.launch {
				try {
					val request = buildPayload(
						eventName = eventName,
						route = route,
						categoryId = categoryId,
						itemId = itemId,
						feature = feature,
						searchQuery = searchQuery,
						searchResultsCount = searchResultsCount,
						occurredAt = occurredAt,
					) ?: return@launch
					// The returned Result is ignored, and a failed send is not retried.
					send(request)
				} catch (_: Throwable) {
					// Fail-safe: never break UI on analytics.
				}
			}
		} catch (_: Throwable) {
			// Fail-safe: never break UI on analytics.
		}
	}

	internal fun buildPayload(
		eventName: String,
		route: String? = null,
		categoryId: String? = null,
		itemId: String? = null,
		feature: String? = null,
		searchQuery: String? = null,
		searchResultsCount: Int? = null,
		occurredAt: String? = null,
	): IngestAnalyticsEventRequest? {
		// The whole event is rejected for an unknown name, a blank visitor id, a feature outside
		// the catalog, or feature_use without a feature.
		if (eventName !in AnalyticsCatalog.EVENT_NAMES) return null

		// getOrCreate runs on every event. The id is trimmed and cut to MAX_VISITOR_ID, and it is
		// null only when blank.
		val visitorId = clip(visitorIdStore.getOrCreate(), AnalyticsCatalog.MAX_VISITOR_ID) ?: return null
		val safeFeature = clip(feature, AnalyticsCatalog.MAX_FEATURE)
		if (safeFeature != null && safeFeature !in AnalyticsCatalog.FEATURES) return null

		// feature_use requires a known feature key.
		if (eventName == "feature_use" && safeFeature == null) return null

		var safeQuery = clip(searchQuery, AnalyticsCatalog.MAX_SEARCH_QUERY)
		// A forbidden query is blanked to null, but the event itself is still sent.
		if (safeQuery != null && isForbiddenSearchQuery(safeQuery)) safeQuery = null

		// Invalid category or item ids and negative counts become null instead of rejecting the
		// event.
		return IngestAnalyticsEventRequest(
			eventName = eventName,
			occurredAt = toOccurredAt(occurredAt),
			visitorId = visitorId,
			platform = AnalyticsCatalog.PLATFORM_ANDROID,
			route = clip(route, AnalyticsCatalog.MAX_ROUTE),
			categoryId = asGuid(categoryId),
			itemId = asGuid(itemId),
			feature = safeFeature,
			searchQuery = safeQuery,
			searchResultsCount = searchResultsCount?.takeIf { it >= 0 },
		)
	}

	private fun toOccurredAt(value: String?): String {
		if (!value.isNullOrBlank()) {
			// A parseable ISO-8601 instant is re-rendered in Instant's canonical form. An
			// unparseable one falls back to the current time.
			return runCatching { Instant.parse(value).toString() }.getOrDefault(nowIso())
		}
		return nowIso()
	}

	private fun clip(value: String?, max: Int): String? {
		val trimmed = value?.trim().orEmpty()
		if (trimmed.isEmpty()) return null
		// For example, "  abcdefg " with max 5 becomes "abcde".
		return if (trimmed.length > max) trimmed.substring(0, max) else trimmed
	}

	private fun asGuid(value: String?): String? {
		val trimmed = value?.trim().orEmpty()
		if (trimmed.isEmpty()) return null
		return if (GUID_RE.matches(trimmed)) trimmed else null
	}

	/**
	 * Rejects token-like or Iranian-mobile-shaped queries so they are not sent.
	 */
	private fun isForbiddenSearchQuery(value: String): Boolean {
		val normalized = value.replace(Regex("[\\s-]"), "")
		if (normalized.startsWith("eyJ")) return true
		if (IRANIAN_MOBILE_RE.matches(normalized)) return true
		return false
	}

	companion object {
		private val GUID_RE = Regex(
			"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
		)
		private val IRANIAN_MOBILE_RE = Regex("^(\\+98|0098|98|0)?9\\d{9}$")
	}
}
