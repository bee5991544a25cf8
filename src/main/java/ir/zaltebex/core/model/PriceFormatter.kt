/*
 * Turns numbers, currency codes, price presentation records, percentage changes, timestamps and
 * status codes into Persian display text, and normalizes search text. formatPresentationBlock sits
 * on top. It calls formatPrimaryFromPresentation for the main line, which uses formatNumber and
 * currencyLabelFa, then adds an equivalent line in the other currency and, if stale, a warning
 * line. The object keeps no state beyond a shared fa-IR locale, and each call builds its own
 * NumberFormat or SimpleDateFormat.
 */
package ir.zaltebex.core.model

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object PriceFormatter {
    /**
     * Used for number grouping, the output date pattern and search lowercasing.
     */
    private val persianLocale = Locale("fa", "IR")

    fun formatNumber(value: Double): String {
        val nf = NumberFormat.getNumberInstance(persianLocale)
        // Whole values print with no fraction and others with up to two digits, so 1500.0 shows no
        // decimal part and 3.456 is rounded to two places.
        nf.maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
        return nf.format(value)
    }

    fun formatNumber(value: Int): String = formatNumber(value.toDouble())

    /**
     * Input is trimmed first, and Latin codes match without regard to case while Persian names
     * must match exactly. Null, empty or whitespace input gets the unknown label, and any
     * unrecognized code is returned trimmed but otherwise unchanged.
     */
    fun currencyLabelFa(currency: String?): String {
        val c = currency?.trim().orEmpty()
        if (c.isEmpty()) return "نامشخص"
        return when {
            c.equals("Toman", ignoreCase = true) || c.equals("TOMAN", ignoreCase = true) || c == "تومان" -> "تومان"
            c.equals("USD", ignoreCase = true) || c == "دلار" -> "دلار"
            c.equals("USDT", ignoreCase = true) || c == "تتر" -> "تتر"
            c.equals("EUR", ignoreCase = true) || c == "یورو" -> "یورو"
            c.equals("GBP", ignoreCase = true) -> "پوند"
            c.equals("AED", ignoreCase = true) -> "درهم"
            c.equals("TRY", ignoreCase = true) -> "لیر"
            c.equals("IRR", ignoreCase = true) -> "ریال"
            c.equals("UNKNOWN", ignoreCase = true) -> "نامشخص"
            else -> c
        }
    }

    fun formatPrice(value: Double, currency: String = "تومان"): String {
        return "${formatNumber(value)} ${currencyLabelFa(currency)}"
    }

    /**
     * Falls back in order: the presentation's price, then fallbackPrice with fallbackCurrency,
     * then a non-blank fallbackDisplay, then a not-available label.
     */
    fun formatPrimaryFromPresentation(
        presentation: PricePresentationDto?,
        fallbackPrice: Double?,
        fallbackCurrency: String?,
        fallbackDisplay: String? = null
    ): String {
        val primary = presentation?.price
        if (primary != null) {
            val disp = primary.displayValue
            // A non-blank display string from the record takes precedence over the numeric value,
            // so its text is shown unchanged.
            val value = if (disp.isNotBlank()) disp else formatNumber(primary.numericValue)
            return "$value ${currencyLabelFa(primary.currency)}".trim()
        }
        if (fallbackPrice == null) {
            return fallbackDisplay?.takeIf { it.isNotBlank() } ?: "ناموجود"
        }
        // A null fallbackCurrency becomes empty, which currencyLabelFa maps to the unknown label.
        return formatPrice(fallbackPrice, fallbackCurrency.orEmpty())
    }

    /**
     * Returns null only for null input. An Unavailable status, a blank or "0" display value, or a
     * zero numeric value all give the same not-available sentence, and Stale switches to
     * approximate wording.
     */
    fun formatTomanEquivalentLine(equivalent: TomanEquivalentDto?): String? {
        if (equivalent == null) return null
        if (equivalent.status.equals("Unavailable", ignoreCase = true)) {
            return "معادل تومانی فعلا\u064b در دسترس نیست"
        }
        val disp = equivalent.displayValue
        if (disp.isNullOrBlank() || disp == "0" || equivalent.numericValue == 0.0) {
            return "معادل تومانی فعلا\u064b در دسترس نیست"
        }
        return if (equivalent.status.equals("Stale", ignoreCase = true)) {
            "معادل تقریبی $disp تومان"
        } else {
            "معادل $disp تومان"
        }
    }

    /**
     * Unlike the Toman line, every unusable case returns null, so callers show no dollar line at
     * all.
     */
    fun formatUsdEquivalentLine(equivalent: UsdEquivalentDto?): String? {
        if (equivalent == null) return null
        if (equivalent.status.equals("Unavailable", ignoreCase = true)) return null
        val disp = equivalent.displayValue
        if (disp.isNullOrBlank() || disp == "0" || equivalent.numericValue == 0.0) return null
        return if (equivalent.status.equals("Stale", ignoreCase = true)) {
            "معادل تقریبی $disp دلار"
        } else {
            "$disp دلار"
        }
    }

    fun formatPresentationBlock(
        presentation: PricePresentationDto?,
        fallbackPrice: Double?,
        fallbackCurrency: String?,
        fallbackDisplay: String? = null
    ): String {
        val primary = formatPrimaryFromPresentation(presentation, fallbackPrice, fallbackCurrency, fallbackDisplay)
        val currency = presentation?.price?.currency
        val primaryFa = currency?.let { currencyLabelFa(it) }

        // The equivalent line uses the other currency: a Toman primary gets a dollar line, and any
        // other or missing currency gets a Toman line. With no presentation, currency is null, so
        // the Toman branch runs and returns the primary line alone.
        if (primaryFa == "تومان") {
            val usdLine = formatUsdEquivalentLine(presentation?.usdEquivalent) ?: return primary
            // A missing status makes the nullable equals false, so no warning is added. A Stale
            // record with a null staleWarning gets the default warning, while a blank one adds no
            // third line.
            val stale = if (presentation?.usdEquivalent?.status.equals("Stale", ignoreCase = true)) {
                presentation?.usdEquivalent?.staleWarning ?: "نرخ تبدیل به\u200cروز نیست"
            } else null
            return if (stale != null && stale.isNotBlank()) {
                "$primary\n$usdLine\n$stale"
            } else {
                "$primary\n$usdLine"
            }
        }

        // Same layout as the dollar branch: primary line, equivalent line, then an optional
        // warning, joined by newlines.
        val tomanLine = formatTomanEquivalentLine(presentation?.tomanEquivalent) ?: return primary
        val stale = if (presentation?.tomanEquivalent?.status.equals("Stale", ignoreCase = true)) {
            presentation?.tomanEquivalent?.staleWarning ?: "نرخ تبدیل به\u200cروز نیست"
        } else null
        return if (stale != null && stale.isNotBlank()) {
            "$primary\n$tomanLine\n$stale"
        } else {
            "$primary\n$tomanLine"
        }
    }

    fun formatChangePercent(value: Double): String {
        // Only positive values get an explicit plus, negatives keep the sign formatNumber
        // produces, and zero gets none.
        val sign = if (value > 0) "+" else ""
        return "$sign${formatNumber(value)}\u066a"
    }

    fun formatCarPriceDiff(value: Double): String {
        // Unlike formatChangePercent, exactly zero returns a no-change label instead of a number.
        if (value == 0.0) return "بدون تغییر"
        val sign = if (value > 0) "+" else ""
        return "$sign${formatNumber(value)}\u066a"
    }

    fun formatDateTime(iso: String?): String {
        if (iso.isNullOrBlank()) return "\u2014"
        return try {
            // Drop the UTC marker and fractional seconds before parsing
            val clean = iso.replace("Z", "").substringBefore(".")
            // Input is read as UTC, but the output formatter uses the JVM's default time zone, so
            // the shown time is local to the device.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Any parse failure, whether thrown or a null result, returns the input unchanged
            // instead of failing the caller.
            val date = fmt.parse(clean) ?: return iso
            val out = SimpleDateFormat("yyyy/MM/dd HH:mm", persianLocale)
            out.format(date)
        } catch (_: Exception) {
            iso
        }
    }

    // Maps Persian and Arabic-Indic digits to ASCII digits
    fun normalizeSearchText(text: String): String {
        // Lowercases with the fa-IR locale, then trims, then maps digits, so search keys compare
        // equal whatever digit script or Latin case was typed.
        return text.lowercase(persianLocale).trim()
            .replace('\u06f0', '0').replace('\u06f1', '1').replace('\u06f2', '2').replace('\u06f3', '3')
            .replace('\u06f4', '4').replace('\u06f5', '5').replace('\u06f6', '6').replace('\u06f7', '7')
            .replace('\u06f8', '8').replace('\u06f9', '9')
            .replace('\u0660', '0').replace('\u0661', '1').replace('\u0662', '2').replace('\u0663', '3')
            .replace('\u0664', '4').replace('\u0665', '5').replace('\u0666', '6').replace('\u0667', '7')
            .replace('\u0668', '8').replace('\u0669', '9')
    }

    /**
     * Matching is exact and case-sensitive, so anything else, including a lowercase status, gets
     * the unknown label.
     */
    fun marketStatusFa(status: String): String = when (status) {
        "Stable" -> "پایدار"
        "Volatile" -> "نوسانی"
        "Suspicious" -> "نیاز به بررسی"
        "Stale" -> "کهنه"
        else -> "نامشخص"
    }
}
