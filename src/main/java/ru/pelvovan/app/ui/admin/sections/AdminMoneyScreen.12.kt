package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyRecognizedItem
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoText

@Composable
private fun RecognizedRow(item: MoneyRecognizedItem) {
    // With more than one kid, each kid's line gets its own name and share, and the parent is left
    // out.
    val split = item.kids.size > 1

    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // The fixed 46dp width keeps the names aligned from row to row.
            Text(item.time, modifier = Modifier.width(46.dp), color = Neutral700, fontSize = 13.5.sp, lineHeight = 19.sp)
            Text(
                item.kids.joinToString(", ") { listOfNotNull(kidFullName(it.name, it.middleName), kidNoText(it.accountNo)).joinToString(" · ") },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.width(8.dp))
            // Rounded to a whole amount, ties upward: 1500.5 shows as 1501.
            Text(money(item.amount.roundToInt()), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        // разбивка по детям: при нескольких детях — имя и сумма · от кого передано · (при одном ребёнке) родитель
        item.kids.forEach { k ->
            val part = listOfNotNull(
                if (split) "${k.name} — ${money(k.amount.roundToInt())}" else null,
                k.from?.let { "передано от $it" },
                if (!split) k.parentName?.let { "родитель: $it" } else null,
            ).joinToString(" · ")
            // With one kid and neither "from" nor parentName, part is empty and no padded blank
            // line is drawn.
            if (part.isNotBlank()) {
                Text(part, modifier = Modifier.padding(top = 3.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // Tones other than "over" and "wait" fall back to ink.
            k.months.forEach { mo ->
                val color = when (mo.tone) {
                    "over" -> Magenta700
                    "wait" -> Cyan700
                    else -> Ink
                }
                Text(mo.words, modifier = Modifier.padding(top = 3.dp), color = color, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
        // сумма в оплатах отличается от суммы перевода
        if (abs(item.booked - item.amount) >= 0.01) {
            // Differences under 0.01 are ignored. Both sides are rounded, so 1500.2 booked against
            // 1500.0 shows "1500 of 1500".
            Text(
                "В оплатах сейчас ${money(item.booked.roundToInt())} из ${money(item.amount.roundToInt())}",
                modifier = Modifier.padding(top = 3.dp),
                color = Cyan700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        // назначение платежа
        Text("«${item.purpose}»", modifier = Modifier.padding(top = 4.dp), color = Neutral700, fontSize = 12.5.sp,
            lineHeight = 16.sp)
        val basis = listOfNotNull(
            item.basisWords?.let { "опознан $it" },
            item.viaWords.takeIf { it.isNotBlank() },
        ).joinToString(", ")
        // A statement day that parses as a date wins over the file name. Values that fail isDate
        // are dropped.
        val statement = listOfNotNull(
            item.paidOn?.takeIf { isDate(it) }?.let { "перевод от ${formatDate(it)}" },
            item.statementDay?.takeIf { isDate(it) }?.let { "выписка за ${formatDate(it)}" }
                ?: item.file?.let { "файл «$it»" },
            item.operationNo?.let { "оп. № $it" },
        ).joinToString(" · ")
        // Skips basis or statement when nothing went into it.
        listOf(basis, statement).filter { it.isNotBlank() }.forEach { line ->
            Text(line, modifier = Modifier.padding(top = 2.dp), color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
    }
}
