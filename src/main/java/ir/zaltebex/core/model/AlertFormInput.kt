package ir.zaltebex.core.model

/** ورودی فرم — درصدها به‌صورت عدد (۸ یعنی ۸٪) */
data class AlertFormInput(
    val quickEnabled: Boolean,
    val quickPercent: Double?,
    val minPrice: Double?,
    val maxPrice: Double?,
    val minChangePercent: Double?,
    val maxChangePercent: Double?,
    val currentPrice: Double = 0.0
)
