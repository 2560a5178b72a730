package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.amountChange
import ru.pelvovan.app.core.design.dayShort
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.months
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupSlot
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.admin.lessonsWord

@Composable
fun SignupSummary(groupName: String?, start: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("Вы указали", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        // Blank or null group names are skipped instead of printing an empty «Группа:» line.
        if (!groupName.isNullOrBlank()) Text("Группа: $groupName", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        Text("Начало занятий: ${dayShort(start)}", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        Text(
            "Сумму за первый месяц назовёт администратор при одобрении заявки. Квитанции придут в кабинет.",
            modifier = Modifier.padding(top = 2.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

fun scheduleText(group: Group): String {
    // «Пн, Чт 19:00 · Сб 11:00» — собираем слоты.
    val slots: List<GroupSlot> = group.slots ?: emptyList()
    // Slots sharing a shown time merge into one entry, and entries are ordered by their earliest
    // weekday. For example, Mon and Thu at 19:00 plus Sat at 11:00 give «Пн, Чт 19:00 · Сб 11:00».
    // minOf cannot fail because groupBy never makes an empty list. No slots gives an empty string,
    // which the ifBlank fallback replaces.
    return slots.groupBy { it.shownTime }.entries.sortedBy { e -> e.value.minOf { it.weekday } }
        .joinToString(" · ") { (time, list) ->
            val days = list.map { it.weekday }.sorted().joinToString(", ") { weekdayShort(it) }
            "$days $time"
        }
        .ifBlank { "расписание уточняется" }
}

fun disputeOutcome(request: PoolRequest): String? {
    if (request.kind != "receipt_dispute") return null
    // A changed amount takes priority. Restored lessons are shown only when amountChange returns
    // null. If both are absent, the result is null.
    return amountChange(request.payload?.amount, request.payload?.newAmount)
        ?: request.payload?.makeup?.let { "вернули $it ${lessonsWord(it)}, сумма прежняя" }
}

private fun requestTitle(r: PoolRequest): String = when (r.kind) {
    "signup" -> "Запись: ${r.who}"
    "transfer" -> "Перевод в «${r.groupName ?: "другую группу"}»"
    "makeup_drop" -> "Отказ от восстановления"
    "recalc" -> "Просьба о перерасчёте"
    "athlete_remove" -> "Просьба убрать из списка"
    "receipt_dispute" -> {
        // A missing period or a blank month title falls back to the word «месяц».
        val m = r.payload?.period?.let(::monthTitle).orEmpty().ifBlank { "месяц" }
        "Оспорена квитанция за $m"
    }
    else -> "Оплата за ${months(r.months ?: 1)}"
}
