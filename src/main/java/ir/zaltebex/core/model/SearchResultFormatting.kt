/*
 * Builds one display line for a search result from its price, change, trust, market status and
 * time fields, joined with " · ".
 */
package ir.zaltebex.core.model

fun SearchResultItemDto.formatMetaLine(): String {
    val hasMeaningfulMeta = latestPrice != null ||
        minPrice != null ||
        presentation != null

    // Without a latest, minimum or presentation price, a fixed message replaces the whole line.
    if (!hasMeaningfulMeta) return "قیمت فعلی در دسترس نیست"

    val parts = mutableListOf<String>()
    // The range shows only with two or more sources and both bounds, so three sources give min,
    // max and count parts.
    if (availableSourceCount > 1 && minPrice != null && maxPrice != null) {
        parts += "کمترین ${PriceFormatter.formatPrice(minPrice, currency)}"
        parts += "بیشترین ${PriceFormatter.formatPrice(maxPrice, currency)}"
        parts += "از ${PriceFormatter.formatNumber(availableSourceCount)} منبع"
    } else {
        // The multi-line presentation text is flattened so the result stays on one line.
        parts += PriceFormatter.formatPresentationBlock(
            presentation,
            minPrice ?: latestPrice,
            currency,
            currentPriceDisplay
        ).replace("\n", " · ")
    }

    changePercent?.let { parts += PriceFormatter.formatChangePercent(it) }
    trustScore?.let { parts += "اعتماد: ${PriceFormatter.formatNumber(it)} از ۱۰۰" }
    // Blank or "Stable" statuses, in any case, add nothing.
    marketStatus?.takeIf { it.isNotBlank() && !it.equals("Stable", ignoreCase = true) }?.let {
        parts += PriceFormatter.marketStatusFa(it)
    }
    calculatedAt?.let { parts += PriceFormatter.formatDateTime(it) }
    return parts.joinToString(" · ")
}
