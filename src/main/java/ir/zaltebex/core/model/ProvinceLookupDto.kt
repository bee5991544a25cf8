/*
 * A province lookup row holding an id and titleFa strings.
 */
package ir.zaltebex.core.model

data class ProvinceLookupDto(
    val id: String,
    val titleFa: String
)
