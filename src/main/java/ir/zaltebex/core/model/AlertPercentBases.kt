package ir.zaltebex.core.model

/** مبنای محاسبه درصدهای سرویس هشدار */
object AlertPercentBases {
    /**
     * Percent conditions are measured from the price at alert creation.
     */
    const val AT_ALERT_CREATION = "AtAlertCreation"
}
