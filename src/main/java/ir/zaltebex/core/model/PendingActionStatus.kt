/*
 * Four lifecycle states of a pending action; new actions default to PENDING.
 */
package ir.zaltebex.core.model

enum class PendingActionStatus {
    PENDING,
    BOUND,
    EXECUTED,
    CANCELLED
}
