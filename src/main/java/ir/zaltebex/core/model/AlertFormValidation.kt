/*
 * Result of alert form checks: success, or an error with a message.
 */
package ir.zaltebex.core.model

sealed class AlertFormValidation {
    data object Ok : AlertFormValidation()
    data class Error(val message: String) : AlertFormValidation()
}
