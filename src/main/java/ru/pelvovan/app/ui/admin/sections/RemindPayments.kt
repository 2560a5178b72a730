package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.RemindRequest

/** Sends payment reminders in chunks of 200 athletes and reports how many were sent. */
private suspend fun remindPayments(m: MoneyViewModel, rows: List<MoneyRow>): String {
    var sent = 0
    // For 450 rows this makes three requests of 200, 200 and 50 ids. No rows means no request.
    for (chunk in rows.map { it.athleteId }.chunked(200))
        sent += m.api.remind(RemindRequest("payment", chunk)).sent
    return "Напомнили: $sent"
}
