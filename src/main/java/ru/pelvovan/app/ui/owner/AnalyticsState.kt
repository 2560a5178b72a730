package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.AnalyticsClub
import ru.pelvovan.app.data.remote.AnalyticsCoaches
import ru.pelvovan.app.data.remote.AnalyticsMix
import ru.pelvovan.app.data.remote.AnalyticsMoney
import ru.pelvovan.app.data.remote.AnalyticsToday
import ru.pelvovan.app.data.remote.AnalyticsUsage

/**
 * Состояние экрана аналитики владельца. Блоки — отдельные поля.
 */
data class AnalyticsState(
    val part: AnalyticsPart = AnalyticsPart.Today,
    val month: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val today: AnalyticsToday? = null,
    val money: AnalyticsMoney? = null,
    val club: AnalyticsClub? = null,
    val mix: AnalyticsMix? = null,
    val coaches: AnalyticsCoaches? = null,
    val usage: AnalyticsUsage? = null,
)
