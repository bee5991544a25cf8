/*
 * Price alert helpers: car checks go to DetailRoutes, validateAlertForm returns the first failing
 * rule as a Persian message, and conditionSummary turns a saved alert's conditions into one line
 * through PriceFormatter.
 */
package ir.zaltebex.core.model

fun PriceAlertDto.isCarItem(): Boolean =
    DetailRoutes.isCar(itemType, detailRoute)

fun PriceAlertDto.carVehicleId(): String? =
    DetailRoutes.carVehicleId(detailRoute)

/**
 * Checks run in order and the first failure wins. A price counts as set only when above zero, but
 * a change percent counts whenever it is non-null.
 */
fun validateAlertForm(input: AlertFormInput): AlertFormValidation {
    val hasQuick = input.quickEnabled && (input.quickPercent ?: 0.0) > 0
    val hasMin = (input.minPrice ?: 0.0) > 0
    val hasMax = (input.maxPrice ?: 0.0) > 0
    val hasMinPct = input.minChangePercent != null
    val hasMaxPct = input.maxChangePercent != null

    if (input.quickEnabled && (input.quickPercent ?: 0.0) <= 0) {
        return AlertFormValidation.Error("درصد هشدار سریع باید بزرگ‌تر از صفر باشد.")
    }
    if (!hasQuick && !hasMin && !hasMax && !hasMinPct && !hasMaxPct) {
        return AlertFormValidation.Error("حداقل یک شرط هشدار الزامی است.")
    }
    // Equal bounds also fail: minPrice 100 with maxPrice 100 gives 100 >= 100.
    if (hasMin && hasMax && (input.minPrice ?: 0.0) >= (input.maxPrice ?: 0.0)) {
        return AlertFormValidation.Error("حداقل قیمت باید کمتر از حداکثر قیمت باشد.")
    }
    // Only the increase percent must be positive, so minChangePercent -5 with maxChangePercent 8
    // passes this check and the next one.
    if (hasMaxPct && (input.maxChangePercent ?: 0.0) <= 0) {
        return AlertFormValidation.Error("درصد افزایش باید مثبت باشد.")
    }
    if (hasMinPct && hasMaxPct &&
        (input.minChangePercent ?: 0.0) >= (input.maxChangePercent ?: 0.0)
    ) {
        return AlertFormValidation.Error("درصد کاهش باید کمتر از درصد افزایش باشد.")
    }
    if (input.currentPrice <= 0 && !hasMin && !hasMax && !hasMinPct && !hasMaxPct && !hasQuick) {
        return AlertFormValidation.Error("برای ساخت هشدار، قیمت قابل استفاده لازم است.")
    }
    return AlertFormValidation.Ok
}

/**
 * Lists every non-null condition in a fixed order, zero values included. The quick part needs the
 * flag and a non-null percent.
 */
fun PriceAlertDto.conditionSummary(): String {
    val parts = buildList {
        if (quickAlertEnabled && quickAlertPercent != null) {
            add("هشدار سریع ${formatAlertPercent(quickAlertPercent)}")
        }
        minPrice?.let { add("حداقل ${formatAlertValue(it)}") }
        maxPrice?.let { add("حداکثر ${formatAlertValue(it)}") }
        minChangePercent?.let { add("کاهش ${formatAlertPercent(it)}") }
        maxChangePercent?.let { add("افزایش ${formatAlertPercent(it)}") }
    }
    // With no parts the joined text is empty, so the no-condition label is returned.
    return parts.joinToString(" · ").ifBlank { "بدون شرط" }
}

private fun formatAlertValue(value: Double): String =
    PriceFormatter.formatNumber(value)

private fun formatAlertPercent(value: Double): String =
    "${PriceFormatter.formatNumber(value)}٪"
