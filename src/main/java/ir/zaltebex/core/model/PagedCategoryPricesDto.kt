package ir.zaltebex.core.model

/**
 * One page of a category's price rows.
 */
data class PagedCategoryPricesDto(
    val items: List<CategoryPriceRowDto>,
    val totalCount: Int,
    val page: Int,
    val pageSize: Int,
)
