package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.MakeupCredit
import ru.pelvovan.app.data.remote.MonthStatus
import ru.pelvovan.app.data.remote.RecalcOffers
import ru.pelvovan.app.data.remote.ReceiptItem

/**
 * Сведения о спортсмене: квитанции, статусы по месяцам, перерасчёт, справки и отработки.
 */
data class AthleteInfo(
    val receipts: List<ReceiptItem> = emptyList(),
    val months: List<MonthStatus> = emptyList(),
    /** Предложения перерасчёта; null — их нет. */
    val recalc: RecalcOffers? = null,
    /** Справка ожидает проверки. */
    val certPending: Boolean = false,
    val certificates: List<Certificate> = emptyList(),
    val makeupCredits: List<MakeupCredit> = emptyList(),
) {
    /** Ближайший дедлайн среди отработок. null — нет дат. */
    val makeupExpiresOn: String?
        get() = makeupCredits.mapNotNull { it.deadline }.minOrNull()
}
