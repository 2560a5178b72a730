/*
 * Builds the admin dialogs that settle a parent's dispute over a receipt. `disputePastRows` turns
 * the server's `DisputeReceipt` into per-month rows. `DisputeAgreeDialog` shows one editable cell
 * per row, plus cells for the current month and the next one, checks them with `typedValue`,
 * `debtOf` and `errorOf`, and packs the edits into a `DisputeAgreement`. `DisputeMakeupDialog` is
 * a separate form that asks for a lesson count and a comment. All state in both dialogs is
 * remembered per `request.id`, so it resets when another request is shown.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.DisputeReceipt
import ru.pelvovan.app.data.remote.PeriodAmount
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.ui.common.moneyKop

// Округление до копеек.
private fun kop(v: Double) = ((v * 100).roundToLong()) / 100.0

/**
 * Строки сверки за прошлые месяцы: `debt` — перенесённые долги, `into`/`own` — месяцы сезона,
 * для которых нет строки долга. Отсортированы по периоду.
 */
fun disputePastRows(receipt: DisputeReceipt): List<DisputePastRow> {
  // Periods are cut to their first seven characters, so debt prices and months match by month even
  // if the full period strings differ.
  val priceByPeriod = receipt.debtPrices.associateBy { it.period.take(7) }

  // Only rolled-over months owing at least 1 become debt rows. A debt row's price is what is still
  // owed plus what was already paid. For example, owed 3000 and paid 1500.4 give price 4500.4.
  val debtRows = receipt.debtMonths
    .filter { it.rolled && it.owed >= 1 }
    .map { m ->
      val period = m.period.take(7)
      // With no matching price entry, the paid amount is taken as 0.
      val paid = priceByPeriod[period]?.paid?.let(::kop) ?: 0.0
      DisputePastRow("debt", period, kop(m.owed + paid), paid, 0.0, kop(m.owed))
    }

  // A season month that already has a debt row is dropped, so each period appears at most once.
  val debtPeriods = debtRows.map { it.period }.toSet()
  val seasonRows = receipt.seasonMonths
    .filter { it.period.take(7) !in debtPeriods }
    .map { m ->
      DisputePastRow(
        kind = if (m.intoThis) "into" else "own",
        period = m.period.take(7),
        price = m.price,
        paid = m.paid,
        inner = m.inner,
      )
    }

  // The periods are month strings of equal width, so sorting them as text puts the rows in
  // calendar order.
  return (debtRows + seasonRows).sortedBy { it.period }
}

/**
 * Turns a month into a date on its first day so that `monthTitle` can name it.
 */
private fun monthOf(period: String) = monthTitle(period.take(7) + "-01")

/** Введённая в строку сумма или null, если там не число. */
private fun typedValue(texts: Map<String, String>, row: DisputePastRow): Double? =
  cellValue(texts[row.period] ?: "")

/** Долг по строке: введённая сумма минус уже оплаченное, не меньше нуля. */
private fun debtOf(texts: Map<String, String>, row: DisputePastRow): Double? {
  // Text that is not a number yields null, so callers can tell it apart from a real zero.
  val typed = typedValue(texts, row) ?: return null
  // For example, typing 4000 with 1500 paid gives 2500. Typing 1000 would give a negative amount,
  // so it is clamped to 0.
  return max(0.0, kop(typed - row.paid))
}

/** Ошибка одной ячейки или null. */
private fun errorOf(texts: Map<String, String>, row: DisputePastRow): String? {
  // An empty or missing cell counts as not a number.
  val typed = typedValue(texts, row)
    ?: return "Сумма — числом от 0, например 5000 или 0"
  // On every row except "own" rows, the new sum may not fall below what was already paid. The
  // half-kopeck margin lets a value equal to `paid` pass despite floating-point noise.
  if (row.kind != "own" && typed < row.paid - 0.005) {
    return "Уже получено ${moneyKop(row.paid)} — меньше не поставить"
  }
  return null
}

/** Форма слова «тренировка» после числа: «1 тренировку», «2 тренировки», «5 тренировок». */
fun lessonsWord(n: Int): String {
  // Kotlin's `%` keeps the sign, so a negative `n` never matches the 1 or 2..4 cases and falls to
  // the last branch.
  val m10 = n % 10
  val m100 = n % 100
  return when {
    // The check for 11..19 comes first, so 11 gives "тренировок" while 21 gives "тренировку" and
    // 22 gives "тренировки".
    m100 in 11..19 -> "тренировок"
    m10 == 1 -> "тренировку"
    m10 in 2..4 -> "тренировки"
    else -> "тренировок"
  }
}

/**
 * «Вернуть тренировки»: число тренировок (от 1 до 20) и комментарий для семьи. Сумма квитанции не меняется.
 */
@Composable
fun DisputeMakeupDialog(
  request: PoolRequest,
  onSend: (lessons: Int, comment: String) -> Unit,
  onClose: () -> Unit,
) {
  // State is keyed on `request.id`, so opening the dialog for another request starts with empty
  // fields.
  val lessons = remember(request.id) { mutableStateOf("") }
  val comment = remember(request.id) { mutableStateOf("") }
  var submitted by remember(request.id) { mutableStateOf(false) }

  // A count outside 1..20, or text that is not a number, leaves `count` null.
  val count = lessons.value.trim().toIntOrNull()?.takeIf { it in 1..20 }
  // Null when the request has no period, in which case the text leaves the month out.
  val monthTitle = request.payload?.period?.take(7)?.let(::monthOf)

  PoolDialog(
    title = "Вернуть тренировки",
    onDismiss = onClose,
    actions = {
      Row {
        PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
        Spacer(Modifier.width(8.dp))
        // `submitted` is set before validating, so a bad count reveals its error. `onSend` runs
        // only with a valid count, and the comment is trimmed.
        PoolButton("Вернуть", onClick = {
          submitted = true
          if (count != null) onSend(count, comment.value.trim())
        })
      }
    },
  ) {
    Text(request.who, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
    Text(
      text = buildString {
        append(monthTitle?.let { "Квитанция за $it не меняется. " } ?: "Квитанция не меняется. ")
        append("Тренировки лягут на баланс ребёнка — семья сама выберет дни; ")
        append("восстановить их можно, пока ребёнок не отчислен.")
      },
      modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
      color = Neutral700,
      fontSize = 14.sp,
      lineHeight = 19.sp,
    )
    // The input keeps digits only, at most two of them. That allows 0..99, and `count` then
    // rejects 0 and 21..99.
    PoolField(
      value = lessons.value,
      onValueChange = { lessons.value = it.filter(Char::isDigit).take(2) },
      label = "Сколько тренировок",
      placeholder = "например, 3",
      modifier = Modifier.fillMaxWidth(),
      keyboardType = KeyboardType.Number,
      error = if (submitted && count == null) "Целым числом от 1 до 20" else null,
    )
    Spacer(Modifier.height(10.dp))
    // The comment is capped at 500 characters while typing.
    PoolField(
      value = comment.value,
      onValueChange = { comment.value = it.take(500) },
      label = "Комментарий для семьи",
      placeholder = "можно не писать",
      modifier = Modifier.fillMaxWidth(),
      singleLine = false,
      minLines = 2,
    )
  }
}

/** «Согласиться со спором»: суммы по месяцам, сумма следующего месяца и ответ родителю. */
@Composable
fun DisputeAgreeDialog(
  request: PoolRequest,
  onAgree: (DisputeAgreement) -> Unit,
  onClose: () -> Unit,
) {
  val receipt = request.receipt
  val period = request.payload?.period?.take(7) ?: ""
  // The rows are computed once per request id and are not rebuilt if a new receipt arrives for the
  // same id.
  val rows = remember(request.id) { receipt?.let(::disputePastRows) ?: emptyList() }
  val hasRows = rows.isNotEmpty()
  // Сумма квитанции, а без неё — сумма из заявки.
  val total = receipt?.amount ?: request.payload?.amount?.toDouble()
  // Сумма за текущий месяц — остаток после долгов прошлых месяцев; без строк прошлых месяцев это вся сумма.
  val owedPast = rows.filter { it.kind == "debt" }.sumOf { it.owed }
  // For example, a total of 7000 with 3000 of past debt leaves 4000 for the current month. If the
  // debt exceeds the total, the result is clamped to 0.
  val computedRemainder = if (hasRows && total != null) max(0.0, kop(total - owedPast)) else total

  val nextMonth = receipt?.next

  // Each past cell starts with its row's price, keyed by period.
  val pastTexts = remember(request.id) { mutableStateOf(rows.associate { it.period to cellText(it.price) }) }
  val todayText = remember(request.id) { mutableStateOf(cellText(computedRemainder)) }
  val makeupText = remember(request.id) { mutableStateOf(cellText(nextMonth?.own)) }
  val reply = remember(request.id) { mutableStateOf("") }
  // Ошибки показываются только после первого нажатия «Согласиться».
  var showErrors by remember(request.id) { mutableStateOf(false) }

  val todayValue = cellValue(todayText.value)
  // A blank next-month cell gives null and means "leave unchanged". Only text that is not blank
  // and not a number counts as invalid.
  val makeupValue = makeupText.value.trim().takeIf(String::isNotEmpty)?.let { cellValue(it) }
  val makeupInvalid = makeupText.value.isNotBlank() && makeupValue == null
  // Agreement needs a numeric current-month sum, no cell errors on the past rows, and a next-month
  // cell that is empty or numeric.
  val canAgree = todayValue != null && rows.none { errorOf(pastTexts.value, it) != null } && !makeupInvalid

  /** Итог «К оплате по квитанции»: сумма за текущий месяц и долги по прошлым строкам. */
  val kopCountable = listOf(todayValue) + rows.filter { it.kind == "debt" }.map { debtOf(pastTexts.value, it) }
  // The total is null as soon as any past cell or the current-month cell is not a number. For
  // example, 4000 for today plus a debt typed as 4500 with 1500 paid gives 7000.
  val kopTotal: Double? = if (kopCountable.any { it == null } || rows.any { typedValue(pastTexts.value, it).let { v -> v == null } }) null
    else kopCountable.filterNotNull().sum().let(::kop)

  // The first press turns errors on for good. When the form is invalid, nothing is sent.
  fun agree() {
    showErrors = true
    if (!canAgree || todayValue == null) return

    // The `!!` holds because `canAgree` requires `errorOf` to be null for every row, and that
    // means every cell parsed.
    val debts = rows.filter { it.kind == "debt" }.map { PeriodAmount(it.period, debtOf(pastTexts.value, it)!!) }
    // Шлём только строки, где сумма изменена.
    val changes = rows.filter { it.kind != "debt" }.mapNotNull { row ->
      val typed = typedValue(pastTexts.value, row)!!
      // Cells are compared at kopeck precision. The sum sent back adds `inner`, so typing 5000
      // with `inner` 200 sends 5200.
      val touched = (typed * 100).roundToLong() != (row.price * 100).roundToLong()
      if (touched) PeriodAmount(row.period, kop(typed + row.inner)) else null
    }
    // Next month is sent only if a value was typed, the server sent a next month, and the value
    // differs from its current sum or that month has no sum yet.
    val month = run nextValue@{
      val makeup = makeupValue ?: return@nextValue null
      val course = nextMonth ?: return@nextValue null
      // Since `own` is checked for null first, smart casting makes the comparison on the right
      // side non-null.
      val changed = course.own == null || (makeup * 100).roundToLong() != (course.own * 100).roundToLong()
      if (changed) PeriodAmount(course.period, makeup) else null
    }
    // Итог: сумма за текущий месяц плюс долги прошлых месяцев.
    val total = (todayValue + debts.sumOf { it.amount }).let { kop(it) }.roundToLong().toInt()

    // The `debts` list is empty exactly when there are no debt rows, so in that case null is sent
    // instead of an empty list. Month changes are sent as null when there are none.
    onAgree(
      DisputeAgreement(
        amount = total,
        note = reply.value.trim().ifEmpty { null },
        debts = debts.takeIf { rows.any { row -> row.kind == "debt" } },
        months = changes.takeIf { it.isNotEmpty() },
        next = month,
      ),
    )
  }

  // Until the first press the button stays enabled. After it, the button is enabled only while the
  // form is valid.
  PoolDialog(
    title = "Согласиться со спором",
    onDismiss = onClose,
    actions = {
      PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
      PoolButton("Согласиться", onClick = ::agree, enabled = !showErrors || canAgree)
    },
  ) {
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
      // Parts that are missing are left out, and the others are joined with " · ".
      val head = listOfNotNull(
        request.who,
        period.takeIf(String::isNotBlank)?.let { "квитанция за ${monthOf(it)}" },
        total?.let { "сейчас ${moneyKop(it)}" },
      ).joinToString(" · ")
      Text(head, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
      request.comment?.takeIf(String::isNotBlank)?.let {
        Spacer(Modifier.height(6.dp))
        Text("«$it»", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
      }
      Spacer(Modifier.height(12.dp))

      // Without past rows, the dialog shows a single cell for the whole new sum.
      if (hasRows) {
        Text(
          text = "Сумма за каждый месяц — поправьте любую. 0 ₽ — за месяц платить не нужно",
          modifier = Modifier.padding(bottom = 4.dp),
          color = Neutral700,
          fontSize = 13.sp,
          lineHeight = 17.sp,
        )
        rows.forEach { row ->
          val name = "За ${monthOf(row.period)}"
          val note = listOfNotNull(
            if (row.paid >= 1) "уже оплачено ${moneyKop(row.paid)}" else null,
            if (row.kind == "own") "своя квитанция" else null,
          ).joinToString(" · ")
          val error = if (showErrors) errorOf(pastTexts.value, row) else null
          // Each edit replaces the map with a new copy, which triggers recomposition and refreshes
          // the totals.
          MonthSumRow(
            name = name,
            note = note,
            text = pastTexts.value[row.period].orEmpty(),
            error = error,
            onChange = { pastTexts.value = pastTexts.value + (row.period to it) },
          )
        }
      }

      // The same cell is labeled either as the current month or, when there are no past rows, as
      // the new sum that replaces the receipt.
      val todayName = if (hasRows) "За ${monthOf(period)}" else "Новая сумма, ₽"
      val todayNote = if (hasRows) "" else "Новая сумма заменит квитанцию, клиент получит её сразу."
      val todayError = if (showErrors && todayValue == null) "Сумма — числом, например 4500" else null
      MonthSumRow(todayName, todayNote, todayText.value, todayError, { todayText.value = it })

      // Итог показывается, только когда есть строки прошлых месяцев.
      if (hasRows) {
        Text(
          text = if (kopTotal == null) "К оплате по квитанции: — в поле не число" else "К оплате по квитанции: ${moneyKop(kopTotal)}",
          modifier = Modifier.padding(top = 4.dp),
          color = Ink,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          lineHeight = 20.sp,
        )
      }

      // Сумма за следующий месяц, если сервер его прислал.
      if (nextMonth != null) {
        Spacer(Modifier.height(8.dp))
        val name = "За ${monthOf(nextMonth.period)}"
        val note = buildString {
          if (nextMonth.receipt) {
            // A next month without a sum of its own is shown as 0.
            append("отдельная квитанция, сейчас ${moneyKop(nextMonth.own ?: 0.0)}")
            if (nextMonth.paid >= 1) append(" · уже оплачено ${moneyKop(nextMonth.paid)}")
          } else {
            append("квитанции ещё нет — с другой суммой выставится сразу, семье придёт сообщение")
          }
        }
        val error = if (showErrors && makeupInvalid) "Сумма — числом от 0, например 5000 или 0" else null
        MonthSumRow(name, note, makeupText.value, error, { makeupText.value = it })
      }

      Spacer(Modifier.height(12.dp))
      PoolField(
        value = reply.value,
        onValueChange = { reply.value = it.take(500) },
        label = "Ответ родителю",
        placeholder = "Своими словами: почему столько, что учли…",
        hint = "По желанию. Родитель увидит ответ в своих заявках.",
        singleLine = false,
        minLines = 2,
      )
    }
  }
}

/**
 * Shows a label with an optional note on the left and a fixed-width sum field on the right. It is
 * used for the past, current and next month cells.
 */
@Composable
private fun MonthSumRow(
  name: String,
  note: String,
  text: String,
  error: String?,
  onChange: (String) -> Unit,
) {
  Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        note.takeIf(String::isNotBlank)?.let {
          Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        }
      }
      Spacer(Modifier.width(10.dp))
      // Поле принимает только цифры, запятую и точку, не больше 10 символов.
      SumField(
        text,
        { onChange(it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }.take(10)) },
        "0",
        true,
        false,
        error != null,
        Modifier.width(130.dp),
        KeyboardType.Decimal,
      )
    }
    // The error text appears under the row only when the caller passes one, and callers do that
    // only after the first press of "Согласиться".
    if (error != null) {
      Text(error, modifier = Modifier.padding(top = 3.dp), color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp)
    }
  }
}
