package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched

/**
 * Спрос на ручную привязку платежа. [payment] — непривязанный платёж,
 * если он известен.
 */
data class MoneyAssignAsk(
    val ask: AssignAsk,
    val paymentId: String,
    val row: MoneyRow,
    val month: String?,
    val confirmed: Set<String>,
    val amount: String?,
    val line: String?,
    val done: String,
    val payment: MoneyUnmatched? = null,
)
