package ir.zaltebex.app.push

data class ExplicitPushActivationResult(
    val tokenAvailable: Boolean,
    val registered: Boolean,
    val errorMessage: String? = null,
) {
    /**
     * True only with both a token and a successful registration.
     */
    val pushReady: Boolean get() = tokenAvailable && registered
}
