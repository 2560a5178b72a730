package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.OverlapAsk

/**
 * Спрос на подтверждение пересечения отметок по строке [row] за месяц [month].
 */
data class MoneyOverlap(
    val ask: OverlapAsk,
    val row: MoneyRow,
    val month: String,
    val method: String,
    val plan: PayPlan = PayPlan(),
)
