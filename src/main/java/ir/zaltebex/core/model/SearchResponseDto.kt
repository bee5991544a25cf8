/*
 * Wraps a search query with its results grouped by category and a total count.
 */
package ir.zaltebex.core.model

data class SearchResponseDto(
    val query: String,
    val groups: List<SearchResultGroupDto>,
    val totalCount: Int,
)
