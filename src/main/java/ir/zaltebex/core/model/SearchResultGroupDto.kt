/*
 * Groups search result items under one category's slug and name.
 */
package ir.zaltebex.core.model

data class SearchResultGroupDto(
    val categorySlug: String,
    val categoryNameFa: String,
    val items: List<SearchResultItemDto>,
)
