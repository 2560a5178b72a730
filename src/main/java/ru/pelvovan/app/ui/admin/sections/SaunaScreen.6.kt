package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.SaunaBooking

/** Окно решения по брони: подтвердить или отказать, с письмом гостю. */
@Composable
private fun DecisionDialog(
    booking: SaunaBooking,
    status: String,
    prepaid: Boolean,
    onDone: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Both texts reset when the dialog switches to another booking. They are trimmed before being
    // passed to onDone.
    var note by remember(booking.id) { mutableStateOf("") }
    var prepayNote by remember(booking.id) { mutableStateOf("") }
    val confirming = status == "confirmed"
    // The prepayment is rounded to whole rubles. It is null when the booking has no cost or no
    // prepay, and then no amount is added to the letter text.
    val prepaidSum = booking.cost?.prepay?.roundToLong()
    val prepaidSuffix = if (prepaidSum != null) " ($prepaidSum ₽)" else ""
    // Отдельный абзац для гостя имеет смысл только при подтверждении и если письмо уйдёт.
    val showPrepayField = confirming && booking.email != null
    // При отказе причина уходит гостю в письме; иначе это внутренняя заметка.
    val forGuest = !confirming && booking.email != null
    PoolDialog(
        title = "Запрос на номер",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (confirming) "Подтвердить" else "Отказ",
                { onDone(note.trim(), prepayNote.trim()) },
            )
        },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Мини-сводка: что за заявка.
            Text(
                "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                    "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
                fontSize = 13.5.sp, color = Neutral700,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                // Честно говорим, уйдёт ли письмо и какое.
                if (booking.email != null) {
                    "Гостю на ${booking.email} уйдёт письмо: " + when {
                        // prepaid is checked before status, so its wording wins whenever it is
                        // set.
                        prepaid -> "«Предоплата получена — бронь подтверждена»" + prepaidSuffix + "."
                        status == "confirmed" -> "«Бронь подтверждена» с адресом и телефоном."
                        else -> "«К сожалению, в это время номер недоступен» — с причиной и телефонами сауны."
                    }
                } else {
                    "Почту гость не оставил — письма не будет, сообщите ему по телефону."
                },
                fontSize = 13.5.sp, color = Ink, lineHeight = 18.sp,
            )
            if (showPrepayField) {
                Spacer(Modifier.height(10.dp))
                PoolField(
                    label = "Гостю в письме, если нужно, — отдельным абзацем",
                    value = prepayNote, onValueChange = { prepayNote = it.take(1000) },
                    placeholder = if (prepaid) "Например: полотенца выдадим на месте" else "Например: предоплата 1 100 ₽ — переводом на номер …",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    minLines = 2,
                )
            }
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = if (forGuest) "Причина — уйдёт гостю в письме" else "Заметка для себя, если нужна — гостю она не уходит",
                value = note, onValueChange = { note = it.take(500) },
                placeholder = if (forGuest) "Например: в этот день номер на профилактике" else null,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
        }
    }
}

/** Запрос предоплаты: сумма (по умолчанию — из расчёта стоимости брони),
 *  причина и способ оплаты для письма гостю, отправка. */
@Composable
private fun PrepayDialog(
    booking: SaunaBooking,
    onDone: (Double, String, String?) -> Unit,
    onClose: () -> Unit,
) {
    val suggested = booking.cost?.prepay?.roundToLong()
    // State is keyed on booking.id, so opening the dialog for another booking resets the amount to
    // the calculated prepayment, or to empty if there is none.
    var amount by remember(booking.id) { mutableStateOf(suggested?.toString() ?: "") }
    var howToPay by remember(booking.id) { mutableStateOf("") }
    // The reason starts from the guest's note, so it must be edited before sending if it shouldn't
    // go to the guest.
    var reason by remember(booking.id) { mutableStateOf(booking.guestNote ?: "") }
    // sum is null when the field is empty or holds zero. The button is disabled then, so `sum!!`
    // in onDone is only reached with a positive value.
    val sum = amount.toLongOrNull()?.takeIf { it > 0 }
    val total = booking.cost?.total?.roundToLong()
    PoolDialog(
        title = "Запросить предоплату",
        onClose = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Запросить", { onDone(sum!!.toDouble(), howToPay, reason) },
                enabled = sum != null,
            )
        },
    ) {
        Column {
            Text(
                "${booking.roomTitle} · ${dayTitle(booking.day)}, " +
                    "${saunaTime(booking.timeFrom, booking.hours)} · ${booking.name}",
                fontSize = 13.5.sp, color = Neutral700,
            )
            Spacer(Modifier.height(8.dp))
            if (total != null) {
                Text(
                    buildString {
                        append("Гость заплатит $total ₽")
                        // The calculated prepayment is shown only when it differs from the total.
                        // With total 3500 and prepay 1100 the line reads "3500 ₽ · … 1100 ₽". If
                        // they are equal, only the total is shown.
                        if (suggested != null && suggested != total) append(" · предоплата по расчёту — $suggested ₽")
                    },
                    fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(10.dp))
            }
            PoolField(
                label = "Сумма предоплаты, ₽",
                value = amount, onValueChange = { amount = it.filter(Char::isDigit).take(6) },
                placeholder = null,
            )
            // Остаток, который гость внесёт на месте.
            if (total != null && sum != null && sum < total) {
                Spacer(Modifier.height(4.dp))
                Text("Остаток на месте — ${total - sum} ₽", fontSize = 13.sp, color = Neutral700)
            }
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = "Причина предоплаты — уйдёт гостю в письме",
                value = reason, onValueChange = { reason = it.take(300) },
                placeholder = "Например: бронь подтверждена, по регламенту внесём предоплату",
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                label = "Как платить — отдельным абзацем, уйдёт гостю в письме",
                value = howToPay, onValueChange = { howToPay = it.take(1000) },
                placeholder = "Например: перевод по номеру телефона",
            )
        }
    }
}
