/*
 * Carries an API failure's message, an optional error kind, HTTP status, server error code and
 * cause.
 */
package ir.zaltebex.core.network

class ZaltebexApiException(
    message: String,
    val kind: ApiErrorKind = ApiErrorKind.UNKNOWN,
    val statusCode: Int? = null,
    val errorCode: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
