/*
 * Checks the pure formatting and validation helpers of the model package against fixed inputs and
 * exact expected strings. Any change to digits, separators, signs or word order in the Persian
 * output shows up here. Prices and counts are expected in Persian digits with Arabic-script
 * separators, while formatted strings supplied by the server pass through unchanged. Besides
 * number formatting, the tests cover the meta lines of search and watchlist rows, alert form
 * validation and summaries, and the route helpers that identify car items. No test shares state
 * with another.
 */
package ir.zaltebex.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FormattingTest {
    private val emptyGuid = "00000000-0000-0000-0000-000000000000"

    @Test
    fun priceFormatterNumbersCurrenciesAndText() {
        // Grouping uses the U+066C separator and Persian digits. 12.345 comes out with two
        // decimals as 12.35 using the U+066B decimal sign, and an Int gets no fraction part.
        assertEquals("۱٬۲۳۴٬۵۶۷", PriceFormatter.formatNumber(1234567.0))
        assertEquals("۱۲٫۳۵", PriceFormatter.formatNumber(12.345))
        assertEquals("۳", PriceFormatter.formatNumber(3))
        // Currency codes match regardless of case. A blank code gets the unknown label, and an
        // unrecognised code is returned trimmed rather than translated.
        assertEquals(listOf("دلار", "تومان", "نامشخص", "XAU"), listOf("usd", "TOMAN", " ", " XAU ").map(PriceFormatter::currencyLabelFa))
        assertEquals("۲٬۵۰۰ تومان", PriceFormatter.formatPrice(2500.0))
        // With neither a presentation nor a price, the result is the unavailable label. A non-null
        // fallback string in the fourth argument is returned as given.
        assertEquals("ناموجود", PriceFormatter.formatPrimaryFromPresentation(null, null, "USD"))
        assertEquals("۱۲۰ هزار", PriceFormatter.formatPrimaryFromPresentation(null, null, "USD", "۱۲۰ هزار"))
        // Positive changes get a plus sign and zero gets none. Negatives get a left-to-right mark
        // followed by U+2212. Every result ends in the U+066A percent sign.
        assertEquals("+۲٫۵\u066a", PriceFormatter.formatChangePercent(2.5))
        assertEquals("۰\u066a", PriceFormatter.formatChangePercent(0.0))
        assertEquals("\u200e\u2212۲٫۵\u066a", PriceFormatter.formatChangePercent(-2.5))
        // Unlike formatChangePercent, a zero car price diff yields a no-change phrase instead of a
        // zero percentage.
        assertEquals("بدون تغییر", PriceFormatter.formatCarPriceDiff(0.0))
        assertEquals("+۳\u066a", PriceFormatter.formatCarPriceDiff(3.0))
        assertEquals("\u200e\u2212۳\u066a", PriceFormatter.formatCarPriceDiff(-3.0))
        // Null gives an em dash, and text that does not parse as a date-time comes back unchanged.
        assertEquals("\u2014", PriceFormatter.formatDateTime(null))
        assertEquals("yesterday", PriceFormatter.formatDateTime("yesterday"))
        // Normalising trims, lower-cases, and turns both Persian digits and the Arabic-Indic four
        // (U+0664) into ASCII digits.
        assertEquals("1234 abc", PriceFormatter.normalizeSearchText("  ۱۲۳٤ ABC "))
        // Status matching is case-sensitive: only the exact spelling maps, and anything else gets
        // the unknown label.
        assertEquals(listOf("نوسانی", "نامشخص"), listOf("Volatile", "volatile").map(PriceFormatter::marketStatusFa))
    }

    @Test
    fun presentationBlockAddsTheOtherCurrencyLine() {
        val toman = PricePresentationDto(
            MoneyValueDto(1000.0, "1,000", "TOMAN"),
            usdEquivalent = UsdEquivalentDto(0.02, "0.02", status = "Stale"),
        )
        // The supplied formatted amount is used as is, and the USD line is marked approximate. A
        // Stale status adds a third line saying the rate is not current.
        assertEquals("1,000 تومان\nمعادل تقریبی 0.02 دلار\nنرخ تبدیل به\u200cروز نیست", PriceFormatter.formatPresentationBlock(toman, null, null))
        assertEquals("1,000 تومان", PriceFormatter.formatPresentationBlock(toman.copy(usdEquivalent = null), null, null))
        val usd = PricePresentationDto(
            MoneyValueDto(10.0, "", "USD"),
            tomanEquivalent = TomanEquivalentDto(600000.0, "600,000", status = "Fresh"),
        )
        // A blank formatted amount makes the helper format the raw amount in Persian digits. With
        // a Fresh status, the toman line has no approximation word and there is no staleness line.
        assertEquals("۱۰ دلار\nمعادل 600,000 تومان", PriceFormatter.formatPresentationBlock(usd, null, null))
        // Without a presentation, the block falls back to the raw price and currency arguments.
        assertEquals("۵ دلار", PriceFormatter.formatPresentationBlock(null, 5.0, "USD"))
    }

    @Test
    fun metaLinesForSearchResultsAndWatchlistRows() {
        val search = SearchResultItemDto("gold", "طلا", "Gold", categorySlug = "gold", categoryNameFa = "طلا", currency = "Toman")
        // With no price fields set, the whole line is replaced by a single not-available message.
        assertEquals("قیمت فعلی در دسترس نیست", search.formatMetaLine())
        // Parts are joined with a middle dot in this order: min, max, source count, then the
        // market status label.
        assertEquals(
            "کمترین ۱۰ تومان · بیشترین ۲۰ تومان · از ۳ منبع · نوسانی",
            search.copy(availableSourceCount = 3, minPrice = 10.0, maxPrice = 20.0, marketStatus = "Volatile").formatMetaLine(),
        )
        // A latest price switches to the price, change and trust layout. The trust score is shown
        // as a value out of 100, and a stable status adds nothing.
        assertEquals(
            "۱۵ تومان · +۱\u066a · اعتماد: ۹۰ از ۱۰۰",
            search.copy(latestPrice = 15.0, changePercent = 1.0, trustScore = 90.0, marketStatus = "stable").formatMetaLine(),
        )

        val row = WatchlistItemDto("w1", "item-1", "gold", "طلا", "gold", addedAt = "2026-01-01", currency = "Toman")
        assertEquals("قیمت در دسترس نیست", row.formatMetaLine())
        // Watchlist rows append the active alert count, which keeps an ASCII digit unlike the
        // other numbers.
        assertEquals("کمترین ۱۰ تومان · بیشترین ۲۰ تومان · از ۲ منبع · 1 هشدار فعال",
            row.copy(availableSourceCount = 2, minPrice = 10.0, maxPrice = 20.0, activeAlertCount = 1).formatMetaLine())
        // With one source, the min price stands alone instead of a min-max pair.
        assertEquals("۱۵ تومان · از ۱ منبع", row.copy(minPrice = 15.0, availableSourceCount = 1).formatMetaLine())
        // When trackableItemId holds emptyGuid in upper case, removalId returns the item id
        // instead. Any other trackable id is returned as is.
        assertEquals("item-1", row.copy(trackableItemId = emptyGuid.uppercase()).removalId())
        assertEquals("t-1", row.copy(trackableItemId = "t-1").removalId())
    }

    @Test
    fun alertFormValidationSummaryAndDefaults() {
        // The positional arguments leave quick alerts off and every price and percent condition
        // null. Each case below therefore switches on only the condition it tests.
        val none = AlertFormInput(false, null, null, null, null, null, currentPrice = 100.0)
        fun error(input: AlertFormInput) = (validateAlertForm(input) as AlertFormValidation.Error).message
        // The quick percent is checked first, so zero is rejected before the missing-condition
        // rule applies. Equal min and max values are rejected just like inverted ones.
        assertEquals("درصد هشدار سریع باید بزرگ‌تر از صفر باشد.", error(none.copy(quickEnabled = true, quickPercent = 0.0)))
        assertEquals("حداقل یک شرط هشدار الزامی است.", error(none))
        assertEquals("حداقل قیمت باید کمتر از حداکثر قیمت باشد.", error(none.copy(minPrice = 20.0, maxPrice = 20.0)))
        assertEquals("درصد افزایش باید مثبت باشد.", error(none.copy(maxChangePercent = -1.0)))
        assertEquals("درصد کاهش باید کمتر از درصد افزایش باشد.", error(none.copy(minChangePercent = 8.0, maxChangePercent = 8.0)))
        assertEquals(AlertFormValidation.Ok, validateAlertForm(none.copy(minChangePercent = -5.0, maxChangePercent = 8.0)))

        val alert = PriceAlertDto("a1", "i1", "gold", "طلا", isActive = true, createdAt = "2026-01-01")
        assertEquals("بدون شرط", alert.conditionSummary())
        // Only set conditions appear, in the order quick, minimum, increase, written with Persian
        // digits and the U+066A percent sign.
        assertEquals("هشدار سریع ۳٪ · حداقل ۱٬۰۰۰ · افزایش ۲٫۵٪",
            alert.copy(quickAlertEnabled = true, quickAlertPercent = 3.0, minPrice = 1000.0, maxChangePercent = 2.5).conditionSummary())
        // Category keys are trimmed and matched regardless of case, and null falls to the default
        // of 5.
        assertEquals(listOf(3.0, 2.0, 5.0), listOf(" Coin ", "usdt", null).map(AlertDefaults::defaultQuickPercent))
    }

    @Test
    fun routesAndCarHelpers() {
        // Surrounding spaces and slashes are stripped. A path with a further segment after the
        // vehicle id gives null.
        assertEquals("x7", DetailRoutes.carVehicleId(" /car-prices/x7/ "))
        assertNull(DetailRoutes.carVehicleId("/car-prices/x7/specs"))
        // The category name alone marks an item as a car here, without any route.
        assertTrue(DetailRoutes.isCar("Cars", null))
        assertFalse(DetailRoutes.isCar("gold", "/prices/gold"))
        val alert = PriceAlertDto("a1", "i1", "pars", "پارس", isActive = true, createdAt = "2026-01-01", detailRoute = "/car-prices/v9")
        assertTrue(alert.isCarItem())
        assertEquals("v9", alert.carVehicleId())
        assertNull(alert.copy(detailRoute = null).carVehicleId())
        val row = WatchlistItemDto("w1", "i1", "pars", "پارس", "cars", addedAt = "x", trackableItemType = "car")
        assertTrue(row.isCarItem())
        // The slug is trimmed before it is appended to the route prefix.
        assertEquals("category_detail/shoe", AnalyticsRoutes.categoryDetail(" shoe "))
        assertEquals("car_price_detail/v9", AnalyticsRoutes.carPriceDetail("v9"))

        // Both counts are grouped and written in Persian digits.
        assertEquals("نمایش ۲۰ از ۱٬۲۰۰ خودرو", carPricesCountLabel(20, 1200))
        // A null min price falls back to the max price as the primary price. Two sources count as
        // multi-source until the item is marked unavailable, which also hides the max price.
        val summary = TrackableItemPriceSummaryDto(minPrice = null, maxPrice = 9.0, availableSourceCount = 2, isUnavailable = false)
        assertEquals(9.0, summary.displayPrimaryPrice())
        assertTrue(summary.isMultiSource())
        assertNull(summary.copy(isUnavailable = true).displayMaxPrice())
        assertFalse(summary.copy(isUnavailable = true).isMultiSource())
    }
}
