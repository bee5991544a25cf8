/*
 * Holds one price category's names, slug, display fields, sort order and active flag; its optional
 * fields default to null.
 */
package ir.zaltebex.core.model

data class PriceCategoryDto(
    val id: String,
    val nameFa: String,
    val nameEn: String,
    val slug: String,
    val description: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val sortOrder: Int,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String? = null
)
