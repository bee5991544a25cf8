/*
 * Carries one item record as immutable values: category id and slug, two names, a slug, sort order
 * and an active flag.
 */
package ir.zaltebex.core.model

/**
 * Optional display fields default to null, so callers may omit them.
 */
data class PriceItemDto(
    val id: String,
    val categoryId: String,
    val categorySlug: String,
    val nameFa: String,
    val nameEn: String,
    val slug: String,
    val symbol: String? = null,
    val unit: String? = null,
    val imageUrl: String? = null,
    val searchKeywords: String? = null,
    val sortOrder: Int,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String? = null
)
