/*
 * Summary of restorations, decoded from JSON: one total row plus breakdowns by item, group and
 * month.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply that lacks a key still decodes.
 */
@Serializable
data class SickRestorations(
    val total: RestorationRow = RestorationRow(),
    val items: List<RestorationRow> = emptyList(),
    @SerialName("by_group") val byGroup: List<RestorationRow> = emptyList(),
    @SerialName("by_month") val byMonth: List<RestorationRow> = emptyList(),
)
