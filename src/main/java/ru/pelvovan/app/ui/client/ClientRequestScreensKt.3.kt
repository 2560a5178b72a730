package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.dayShort
import ru.pelvovan.app.core.design.getInk
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolRequest

/**
 * Any unknown status, "pending" included, shows as waiting. Drafts and returned requests get the
 * critical style, the same as rejected ones.
 */
private fun requestStatusOf(status: String): Pair<String, RowStatus> = when (status) {
    "approved" -> "одобрено" to RowStatus.Ok
    "rejected" -> "отклонено" to RowStatus.Crit
    "returned" -> "требует исправления" to RowStatus.Crit
    "draft" -> "не отправлена" to RowStatus.Crit
    else -> "ждёт решения" to RowStatus.Wait
}

/** Дата начала занятий по заявке на зачисление, пока заявка ждёт решения, не отправлена или возвращена. */
fun signupStart(request: PoolRequest): String? =
    if (request.kind == "signup" && request.payload?.startDate?.isNotBlank() == true && request.status in setOf("pending", "draft", "returned"))
        /**
         * Returns null for other kinds, for a missing or blank start date, and once the request is
         * approved or rejected.
         */
        request.payload?.startDate else null

/** Строка статуса заявки: заголовок, статус, подпись, дата начала, исход спора и замечание проверяющего. */
@Composable
fun RequestStatusRow(request: PoolRequest, caption: String? = null) {
    // Guardian-closed requests also get their review note shown plain and neutral below, without
    // quotes or the critical colour.
    val guardianClosed = request.status == "rejected" && request.payload?.guardianRequest?.isNotBlank() == true
    // Order matters. The guardian check comes before the closed check. A closed flag changes only
    // approved requests. Everything else falls back to the status map.
    val (statusLabel, statusStyle) = when {
        // Отклонённая заявка с просьбой опекуна показывается как снятая.
        guardianClosed -> "снята" to RowStatus.Wait
        // Закрытая одобренная заявка показывается как рассмотренная.
        request.payload?.closed == true && request.status == "approved" -> "рассмотрено" to RowStatus.Wait
        else -> requestStatusOf(request.status)
    }
    Column(modifier = Modifier.fillMaxWidth().poolBlock(), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width, which keeps the status label visible.
            Text(requestTitle(request), modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp, color = Ink)
            Spacer(Modifier.width(10.dp))
            Text(statusLabel, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold, color = getInk(statusStyle))
        }
        if (!caption.isNullOrBlank()) {
            Text(caption, fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700)
        }
        val start = signupStart(request)
        if (start != null) {
            Text("Начало занятий: ${dayShort(start)}", fontSize = 13.5.sp, lineHeight = 18.sp, color = Neutral700)
        }
        disputeOutcome(request)?.let { Text(it, fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink) }
        // A blank note counts as no note, so nothing is drawn.
        val rr = request.reviewNote?.takeIf { it.isNotBlank() }
        if (rr != null) {
            if (guardianClosed) {
                NoteText(rr, Neutral700)
            } else {
                val color = when (request.status) { "rejected", "returned" -> getInk(RowStatus.Crit); else -> Neutral700 }
                NoteText("«$rr»", color)
            }
        }
    }
}
