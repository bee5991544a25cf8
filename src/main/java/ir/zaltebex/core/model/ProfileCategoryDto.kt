/*
 * Pairs a category id and title with an optional slug that defaults to null.
 */
package ir.zaltebex.core.model

data class ProfileCategoryDto(
    val id: String,
    val title: String,
    val slug: String? = null
)
