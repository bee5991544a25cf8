/*
 * Categories for classifying failed API calls, from connectivity problems to HTTP errors.
 */
package ir.zaltebex.core.network

enum class ApiErrorKind {
    NO_INTERNET,
    SERVER_UNREACHABLE,
    TIMEOUT,
    SSL,
    HTTP,
    UNKNOWN
}
