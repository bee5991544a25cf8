/*
 * Five kinds of pending action; PendingAction requires one, with no default.
 */
package ir.zaltebex.core.model

enum class PendingActionType {
    ADD_TO_WATCHLIST,
    CREATE_PRICE_ALERT,
    OPEN_ALERTS,
    OPEN_NOTIFICATIONS,
    OPEN_PROFILE
}
