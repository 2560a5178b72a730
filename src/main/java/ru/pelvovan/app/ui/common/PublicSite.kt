package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Публичный объём сайта. */
@Serializable
data class PublicSite(
    val groups: List<PublicGroup> = emptyList(),
    val coaches: List<PublicCoach> = emptyList(),
    val plan: PublicPlan? = null,
    @SerialName("cert_months") val certMonths: Int = 3,
)
