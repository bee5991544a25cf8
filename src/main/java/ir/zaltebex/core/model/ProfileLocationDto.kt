/*
 * A profile location reduced to an id and a title.
 */
package ir.zaltebex.core.model

data class ProfileLocationDto(
    val id: String,
    val title: String
)
