package ir.zaltebex.core.model

/** A trending row is a price row of the same shape as the home list's. */
typealias TrendingPriceDto = HomePriceDto
