package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.OwnerFinance

/** Состояние экрана финансов владельца. */
data class OwnerFinanceState(
    val loading: Boolean = true,
    val period: FinancePeriod = FinancePeriod.Month,
    val from: String = "",
    val to: String = "",
    val data: OwnerFinance? = null,
    val message: String? = null,
    val error: String? = null,
)
