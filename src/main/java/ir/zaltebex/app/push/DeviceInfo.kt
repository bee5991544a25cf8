/*
 * Reads platform build fields and the default locale into display strings, freshly on each call.
 */
package ir.zaltebex.app.push

import android.os.Build
import java.util.Locale

object DeviceInfo {
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // Blank parts are dropped, and if both are blank a fixed fallback label is returned.
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"

    fun locale(): String = Locale.getDefault().toLanguageTag()
}
