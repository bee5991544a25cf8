package ir.zaltebex.core.model

/** One page of a category's price rows. */
typealias PagedCategoryPricesDto = PagedResultDto<CategoryPriceRowDto>
