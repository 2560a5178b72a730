package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Платежи за месяц, помесячная динамика и источники. */
@Serializable
data class AnalyticsMoney(
    val month: String = "",
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    /** % закрытия выбранного месяца; null — нет данных. */
    @SerialName("closed_percent") val closedPercent: Int? = null,
    /** Выбывшие должники; null — показывать нечего. */
    val expelled: AnalyticsMoneyExpelled? = null,
    /** Общий остаток по квитанциям по текущий месяц. */
    @Serializable(with = MoneyNumber::class) val debt: Double = 0.0,
    /** Остаток по квитанциям самого выбранного месяца; null — нет данных. */
    @SerialName("debt_month") @Serializable(with = MoneyNumber::class) val debtMonth: Double? = null,
    /** Разбивка текущего долга; null — нет данных. */
    @SerialName("debt_now") val debtNow: AnalyticsDebtNow? = null,
    val receipts: Int = 0,
    val families: Int = 0,
    @SerialName("families_paid") val familiesPaid: Int = 0,
    @SerialName("avg_family") @Serializable(with = MoneyNumber::class) val avgFamily: Double = 0.0,
    /** Сумма и число семей по кредитам. */
    val credit: AnalyticsAmountFamilies = AnalyticsAmountFamilies(),
    @SerialName("by_hand") val byHand: AnalyticsByHand = AnalyticsByHand(),
    val monthly: List<AnalyticsMonthMoney> = emptyList(),
    val sources: List<AnalyticsSource> = emptyList(),
)
