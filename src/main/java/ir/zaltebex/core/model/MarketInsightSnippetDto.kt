/*
 * Holds one market insight's title, summary, body and publication time.
 */
package ir.zaltebex.core.model

data class MarketInsightSnippetDto(
    val title: String,
    val summary: String,
    val body: String,
    val publishedAt: String,
)
