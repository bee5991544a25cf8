package ir.zaltebex.core.model

/** Partial preferences update; null fields are left unset. */
data class UserPreferencesPatchDto(
    val priceAlertInAppEnabled: Boolean? = null,
    val priceAlertPushEnabled: Boolean? = null,
)
