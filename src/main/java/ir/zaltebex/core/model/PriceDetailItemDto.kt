/*
 * Identifies one item within a price detail; only unit may be omitted, defaulting to null.
 */
package ir.zaltebex.core.model

data class PriceDetailItemDto(
    val id: String,
    val slug: String,
    val nameFa: String,
    val nameEn: String,
    val categorySlug: String,
    val unit: String? = null,
)
