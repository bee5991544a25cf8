/*
 * Holds a list of push device records returned together.
 */
package ir.zaltebex.core.model

data class PushDeviceListDto(val items: List<PushDeviceDto>)
