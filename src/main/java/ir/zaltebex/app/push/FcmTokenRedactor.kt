/*
 * Masks a token for logs, keeping only its first and last four characters and its length.
 */
package ir.zaltebex.app.push

object FcmTokenRedactor {
    fun redact(token: String?): String {
        if (token.isNullOrEmpty()) return ""
        if (token.length <= 8) return "***"
        return "${token.take(4)}…${token.takeLast(4)} (len=${token.length})"
    }
}
