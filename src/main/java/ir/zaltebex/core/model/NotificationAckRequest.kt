/*
 * Holds an installation id and a channel, with a client timestamp that defaults to null when
 * omitted.
 */
package ir.zaltebex.core.model

data class NotificationAckRequest(
    val installationId: String,
    val channel: String,
    val clientTimestamp: String? = null
)
