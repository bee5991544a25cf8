/*
 * Single-method receiver for each request that AnalyticsCoreTracking emits.
 */
package ir.zaltebex.core.network

fun interface AnalyticsEventSink {
    fun track(request: AnalyticsTrackRequest)
}
