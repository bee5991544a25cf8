package ir.zaltebex.app.push

import ir.zaltebex.app.PwaUrlPolicy

/**
 * Allows native bridge actions only for Zaltebex PWA pages.
 */
object NativeBridgeOriginGate {
    /**
     * A null URL is passed through; PwaUrlPolicy decides how null is treated.
     */
    fun allowsBridgeAction(currentWebViewUrl: String?): Boolean =
        PwaUrlPolicy.isZaltebexPwaUrl(currentWebViewUrl)
}
