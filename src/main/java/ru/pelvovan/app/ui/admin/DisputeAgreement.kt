package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PeriodAmount

// Итог обсуждения спорной оплаты
data class DisputeAgreement(
    val amount: Int,
    val note: String?,
    val debts: List<PeriodAmount>?,
    val months: List<PeriodAmount>?,
    val next: PeriodAmount?,
)
