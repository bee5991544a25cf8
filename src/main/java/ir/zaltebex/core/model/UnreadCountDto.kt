/*
 * A single Int count wrapped in its own response object.
 */
package ir.zaltebex.core.model

data class UnreadCountDto(
    val count: Int,
)
