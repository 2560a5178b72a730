package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Usage analytics payload. All fields default. */
@Serializable
data class AnalyticsUsage(
    val ready: Boolean = false,
    val today: String = "",
    val since: String = "",
    val first: String? = null,
    val days: List<UsageDay> = emptyList(),
    val period: UsagePeriod = UsagePeriod(),
    @SerialName("staff_today") val staffToday: List<StaffSeen> = emptyList(),
    val rubrics: List<SiteRubric>? = null,
    @SerialName("family_time") val familyTime: FamilyTime? = null,
)
