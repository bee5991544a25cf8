package ir.zaltebex.core.model

/**
 * One page of results; totalCount counts every item across all pages.
 */
data class PagedResultDto<T>(
    val items: List<T>,
    val totalCount: Int,
    val page: Int,
    val pageSize: Int,
)
