/*
 * Two optional per-source price entries, bama and iranJib; either may be absent.
 */
package ir.zaltebex.core.model

import com.google.gson.annotations.SerializedName

data class CarPriceBySourceCollectionDto(
    val bama: CarPriceBySourceDto? = null,
    @SerializedName("iranJib")
    val iranJib: CarPriceBySourceDto? = null,
)
