/*
 * A city lookup row holding id, provinceId and titleFa strings.
 */
package ir.zaltebex.core.model

data class CityLookupDto(
    val id: String,
    val provinceId: String,
    val titleFa: String
)
