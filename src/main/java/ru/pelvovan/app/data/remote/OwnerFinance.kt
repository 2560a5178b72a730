package ru.pelvovan.app.data.remote

/**
 * Сводные финансовые данные: отчёт, деньги по тренерам, расходы и их
 * категории, тренеры, LTV и отток.
 */
data class OwnerFinance(
    val report: FinanceReport,
    val byCoach: List<CoachMoney> = emptyList(),
    val expenses: List<ExpenseItem> = emptyList(),
    val categories: List<ExpenseCategory> = emptyList(),
    val coaches: List<StaffBoardMember> = emptyList(),
    /** LTV учеников; может отсутствовать. */
    val ltv: LtvResponse? = null,
    val churn: List<ChurnMonth> = emptyList(),
)
