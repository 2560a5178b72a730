/*
 * Extension functions on ApiService call the owner-side HTTP endpoints through its Ktor client and
 * decode JSON replies into response types. Finance queries take optional from/to bounds, sent as
 * query parameters only when non-blank. ownerBoard and ownerFinance start several helper fetches
 * concurrently and merge the results into one aggregate. The POST calls return the raw HTTP
 * response rather than a decoded body.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * coroutineScope runs the four fetches in parallel. If any one throws, the others are cancelled
 * and the exception propagates, so a board is built only when every part succeeds.
 */
suspend fun ApiService.ownerBoard(): OwnerBoard = coroutineScope {
    val summary = async { summaryAsync(this@ownerBoard) }
    val staff = async { staffAsync(this@ownerBoard) }
    val lanes = async { lanesAsync(this@ownerBoard) }
    val groups = async { groupsAsync(this@ownerBoard) }
    OwnerBoard(summary.await(), staff.await(), lanes.await(), groups.await())
}

suspend fun ApiService.financeReport(from: String? = null, to: String? = null): FinanceReport =
    client.get("finance/report") {
        // A null or blank bound is left out of the request. For example, from = " " with a
        // non-blank to sends only the to parameter.
        if (!from.isNullOrBlank()) parameter("from", from)
        if (!to.isNullOrBlank()) parameter("to", to)
    }.body()

suspend fun ApiService.financeByCoach(from: String? = null, to: String? = null): CoachMoneyResponse =
    client.get("finance/by-coach") {
        if (!from.isNullOrBlank()) parameter("from", from)
        if (!to.isNullOrBlank()) parameter("to", to)
    }.body()

suspend fun ApiService.financeExpenses(from: String? = null, to: String? = null): ExpensesResponse =
    client.get("finance/expenses") {
        if (!from.isNullOrBlank()) parameter("from", from)
        if (!to.isNullOrBlank()) parameter("to", to)
    }.body()


suspend fun ApiService.expenseCategories(): ExpenseCategoriesResponse =
    client.get("finance/categories").body()

/**
 * The limit is always sent, defaulting to 8 when the caller gives none.
 */
suspend fun ApiService.financeLtv(limit: Int = 8): LtvResponse =
    client.get("finance/ltv") { parameter("limit", limit) }.body()

suspend fun ApiService.financeChurn(): ChurnResponse =
    client.get("finance/churn").body()

/**
 * There is no body() call, so this returns Ktor's HttpResponse and status handling is left to the
 * caller.
 */
suspend fun ApiService.addExpense(body: NewExpenseRequest) =
    client.post("finance/expenses") { setBody(body) }

suspend fun ApiService.revokeUserRole(userId: String, role: String): RolesResponse =
    client.delete("staff/users/$userId/roles/$role").body()


// ── Команда: табло сотрудников + позвать к себе ────────────────────────────────

suspend fun ApiService.staffBoard(): StaffBoardResponse =
    client.get("staff/board").body()

/**
 * The free text is wrapped in StaffCallRequest before being sent as the body.
 */
suspend fun ApiService.callCoach(coachId: String, text: String) =
    client.post("staff/coaches/$coachId/call") { setBody(StaffCallRequest(text)) }

suspend fun ApiService.setCoachRate(coachId: String, body: CoachRateRequest) =
    client.post("staff/coaches/$coachId/rate") { setBody(body) }


/**
 * Only report, byCoach and expenses receive the from/to bounds. The other four fetches ignore the
 * period, and a failure in any of the seven cancels the rest.
 */
suspend fun ApiService.ownerFinance(
    from: String? = null,
    to: String? = null,
): OwnerFinance = coroutineScope {
    val report = async { reportAsync(this@ownerFinance, from, to) }
    val byCoach = async { byCoachAsync(this@ownerFinance, from, to) }
    val expenses = async { expensesAsync(this@ownerFinance, from, to) }
    val categories = async { categoriesAsync(this@ownerFinance) }
    val coaches = async { coachesAsync(this@ownerFinance) }
    val ltv = async { ltvAsync(this@ownerFinance) }
    val churn = async { churnAsync(this@ownerFinance) }
    OwnerFinance(
        report.await(),
        byCoach.await(),
        expenses.await(),
        categories.await(),
        coaches.await(),
        ltv.await(),
        churn.await(),
    )
}
