package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatementRow
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery
import ru.pelvovan.app.ui.admin.kidNoText

private const val RemindChunk = 200

/** Короткие названия месяцев для подписи периода. */
private val MONTHS_SHORT = listOf("янв", "фев", "мар", "апр", "май", "июн",
    "июл", "авг", "сен", "окт", "ноя", "дек")

private val GridRowHeight = 52.dp
private val GridHeadHeight = 28.dp
private val GridCellWidth = 46.dp
private val GridNameWidth = 158.dp

/** Подпись периода: `"2026-06"` в `"июн 26"`. */
private fun shortMonth(iso: String): String {
    // Expects an ISO string of at least seven characters. For "2026-06", characters 5–6 give month
    // 6, so "июн", and characters 2–3 give "26". A non-numeric month returns the input unchanged;
    // a month outside 1..12 leaves the name empty.
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    val name = MONTHS_SHORT.getOrElse(m - 1) { "" }
    return "$name ${iso.substring(2, 4)}"
}

private val MoneyRow.fullName: String
    get() = kidFullName(athleteName, athleteMiddleName)

/** Подпись строки: имя и номер ученика. */
private val MoneyRow.label: String
    get() = listOfNotNull(fullName, accountNo.kidNoText()).joinToString(" · ")

private val NoAsk = AssignAsk("", "", "")

/**
 * Подходит ли строка под запрос. Запрос можно ввести и как подпись из
 * карточки ребёнка; тогда ищем по номеру счёта, а не по тексту.
 */
private fun MoneyRow.found(query: String): Boolean {
    // The query is trimmed and folded once here. A blank query matches every row.
    val q = foldYo(query.trim())
    if (q.isEmpty()) return true
    // Запрос как подпись из карточки: сравниваем только номер.
    kidNoAsked(query)?.let { return accountNo?.toString() == it }
    // Пятизначный номер без подписи тоже ищем по счёту.
    val asNo = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
    // Two haystacks: without the middle name, a query like "name group" still matches across the
    // gap; with it, the full name matches as typed. The account check is the last alternative, so
    // a text hit is enough.
    return foldYo(listOfNotNull(athleteName, groupName).joinToString(" ")).contains(q) ||
        foldYo(listOfNotNull(athleteName, athleteMiddleName, groupName).joinToString(" ")).contains(q) ||
        (asNo != null && accountNo?.toString() == asNo)
}

/**
 * Ребёнок строки выписки, одной строкой для показа в ленте. У расщеплённого
 * платежа детей несколько, тогда весь список «имя · № и имя · №».
 */
private fun MoneyStatementRow.kidsLabel(): String? = when {
    // Split parts take precedence over the row's own athlete fields, which are ignored when any
    // part exists.
    split.isNotEmpty() ->
        split.joinToString(" и ") { p ->
            listOfNotNull(kidFullName(p.athleteName, p.athleteMiddleName), p.accountNo.kidNoText())
                .joinToString(" · ")
        }
    athleteName != null ->
        listOfNotNull(kidFullName(athleteName, athleteMiddleName), accountNo.kidNoText())
            .joinToString(" · ")
    else -> null
}

/** Слова об оплате: сумма и дата поступления, или null, если сказать нечего. */
private fun paymentWords(amount: String?, paidOn: String?): String? =
    listOfNotNull(amount?.ifBlank { null }, paidOn?.let { "пришли ${formatDate(it)}" })
        .joinToString(" · ").ifBlank { null }

/** Понятное имя способа оплаты, или слова об отсутствии способа. */
private fun payMethodName(method: String?): String = when (method) {
    "qr" -> "чек по QR"
    "cash" -> "наличные"
    "card" -> "карта"
    "online" -> "онлайн"
    "transfer" -> "перевод"
    // Null and empty give the same words. Unknown codes are shown as they come.
    null, "" -> "способ не указан"
    else -> method
}

@Composable
fun CenteredSpinner() {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spinner()
    }
}

/** Крутилка загрузки. */
@Composable
private fun Spinner() {
    CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = MaterialTheme.colorScheme.primary,
        strokeWidth = 2.5.dp
    )
}

/** Сноска под полем; без текста остаётся прозрачной, чтобы держать место. */
@Composable
private fun DialogFootnote(text: String?) {
    Text(
        text.orEmpty(),
        fontSize = 12.sp, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 4.dp)
            .alpha(if (text == null) 0f else 1f)
    )
}

@Composable
fun ErrBox(msg: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(msg, style = MaterialTheme.typography.bodyMedium)
    }
}
