/*
 * Pairs a category's id with its slug and titleFa, all three being required non-null strings.
 */
package ir.zaltebex.core.model

data class CategoryLookupDto(
    val id: String,
    val slug: String,
    val titleFa: String
)
