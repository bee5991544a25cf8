/*
 * User identity: required id and mobile, with an optional name.
 */
package ir.zaltebex.core.model

data class AuthUserDto(
    val id: String,
    val mobile: String,
    val name: String? = null,
)
