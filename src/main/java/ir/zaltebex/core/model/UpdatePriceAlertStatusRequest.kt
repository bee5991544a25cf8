/*
 * Carries only an alert's new active state, which must be given.
 */
package ir.zaltebex.core.model

data class UpdatePriceAlertStatusRequest(
    val isActive: Boolean
)
