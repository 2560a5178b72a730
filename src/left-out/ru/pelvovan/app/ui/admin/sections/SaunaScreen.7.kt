/*
 * Compose pieces for the sauna admin tab: a helper that gets the screen's view model, a bottom
 * sheet of booking templates, and a prepayment dialog for one booking. Neither composable keeps
 * shared state. Each reports user actions through callbacks and leaves the data changes to its
 * caller. The template sheet turns taps into pick, edit or delete callbacks. The dialog keeps its
 * own input text per booking, shows the amount left to pay on site, and hands the amount and two
 * notes to onSubmit.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.PoolApp
import ru.pelvovan.app.core.design.BlueInk
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Ink95
import ru.pelvovan.app.core.design.Neutral0
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral400
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.Red600
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.SaunaBooking

/**
 * Вкладка «Сауна»: бронирование на день.
 */

@Composable
fun rememberSaunaViewModel(): SaunaViewModel {
    val context = LocalContext.current
    // The cast requires the application object to be a PoolApp; any other Application subclass
    // makes it throw ClassCastException.
    val app = context.applicationContext as PoolApp
    // The factory lambda runs only when the current ViewModelStoreOwner has no SaunaViewModel yet,
    // so later recompositions get the same instance built on app.container.
    return viewModel { SaunaViewModel(app.container) }
}

/**
 * ModalBottomSheet and its state are experimental Material 3 APIs, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TemplatesSheet(
    templates: List<SaunaTemplate>,
    dayIso: String,
    onPick: (SaunaTemplate) -> Unit,
    onEdit: (SaunaTemplate) -> Unit,
    onDelete: (SaunaTemplate) -> Unit,
    onDismiss: () -> Unit
) {
    // With skipPartiallyExpanded = false the sheet may stop half open first; swiping it away or
    // tapping the scrim calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = Neutral0
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, top = 2.dp, bottom = 22.dp)
        ) {
            Text(
                "Шаблоны", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Ink95,
                modifier = Modifier.padding(bottom = 4.dp)
            )
            // With an empty list only this hint is shown, the loop below draws nothing, and the
            // footer hint still appears.
            if (templates.isEmpty()) {
                Text(
                    "Шаблонов пока нет. Создайте в редакторе дня — кнопка «Шаблоны».",
                    fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp,
                    modifier = Modifier.padding(vertical = 10.dp)
                )
            }
            // A divider goes before every row except the first, so n templates get n − 1 dividers.
            templates.forEachIndexed { i, t ->
                if (i > 0) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Neutral100)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this text column is clickable; weight(1f) gives it the width the
                    // right-side controls leave, and a tap calls onPick with the template.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onPick(t) }
                            .padding(vertical = 10.dp)
                    ) {
                        Text(
                            "${t.title} — ${t.guestName}",
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Ink
                        )
                        Text(
                            saunaTemplateMeta(t),
                            fontSize = 12.sp, color = Neutral700, modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                    // A template whose day string equals dayIso shows a grey label instead of the
                    // edit and delete buttons, but its text column can still be tapped to pick it.
                    if (t.day == dayIso) {
                        Text(
                            "Уже на дне",
                            fontSize = 12.sp, color = Neutral400,
                            modifier = Modifier.padding(horizontal = 6.dp)
                        )
                    } else {
                        TextButton(onClick = { onEdit(t) }) {
                            Text("Изменить", color = BlueInk, fontSize = 12.5.sp)
                        }
                        TextButton(onClick = { onDelete(t) }) {
                            Text("Удалить", color = Red600, fontSize = 12.5.sp)
                        }
                    }
                }
            }
            // This footer is drawn whether or not any templates exist.
            Text(
                "Тап по шаблону добавит его на этот день, даты менять не надо.",
                fontSize = 12.sp,
                color = Neutral400,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
        }
    }
}

/**
 * Shows the booking summary, its price when known, an editable prepayment amount, the amount still
 * due on site and two notes, and sends all three values through onSubmit.
 */
@Composable
private fun PrepayDialog(
    state: SaunaPrepayState,
    onSubmit: (amount: Double?, personalNote: String, note: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Every field is keyed on booking.id, so opening another booking resets the inputs instead of
    // keeping the previous text. The amount prefills from the hour price, then the saved
    // prepayment, and is otherwise empty.
    var amountText by remember(state.booking.id) {
        mutableStateOf(
            state.hourPriceRub?.toString() ?: state.booking.prepayRub?.toString() ?: ""
        )
    }
    var personalNote by remember(state.booking.id) {
        mutableStateOf(state.booking.prepaymentComment.orEmpty())
    }
    var note by remember(state.booking.id) { mutableStateOf("") }
    val hourPrice = state.hourPriceRub
    // An empty or non-numeric field gives null here, and that null drives both the confirm button
    // and the on-site line.
    val amount = amountText.toLongOrNull()

    // Confirm is enabled only when the amount field holds a number.
    PoolDialog(
        title = "Предоплата",
        onDismiss = onDismiss,
        primaryText = "Подтвердить",
        destructive = true,
        primaryEnabled = amount != null,
        onPrimary = {
            if (amount != null) {
                // An amount equal to the hour price is sent as null (the default prepayment)
                onSubmit(
                    if (hourPrice == null || amount != hourPrice) amount.toDouble() else null,
                    personalNote,
                    note
                )
            }
        }
    ) {
        // The content scrolls so the lower fields stay reachable when the dialog is taller than
        // the space left by the keyboard.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "${state.booking.roomTitle} · ${dayTitle(state.booking.day)}, " +
                    "${saunaTime(state.booking.timeFrom, state.booking.hours)} · ${state.booking.name}",
                color = Neutral700,
                fontSize = 13.5.sp
            )
            // The price line and its spacer appear only when bookingPriceRub is non-null.
            state.bookingPriceRub?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Стоимость брони — ${money(it)}",
                    color = Ink,
                    fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = amountText,
                onValueChange = {
                    amountText = it.filter { c -> c.isDigit() }.take(7)
                },
                label = if (hourPrice != null)
                    "Предоплата, ₽ — стоимость часа брони"
                else
                    "Предоплата, ₽ — у номера нет цены, впишите сумму",
                keyboardType = KeyboardType.Number,
                modifier = Modifier.fillMaxWidth()
            )
            val price = state.bookingPriceRub
            // The amount left to pay on site is price minus amount, floored at zero. For example,
            // price 3000 with amount 1000 shows 2000, and amount 4000 shows 0. The line is hidden
            // while either value is null.
            if (price != null && amount != null) {
                Text(
                    "На месте — ${money((price - amount).coerceAtLeast(0))}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(8.dp))
            // The wording depends only on whether the booking has an email: with one it mentions a
            // letter to that address, without one it says a message text and the guest's phone
            // will follow.
            Text(
                if (state.booking.email != null)
                    "Гостю на ${state.booking.email} уйдёт письмо с почты бассейна — сумма и способы оплаты."
                else
                    "Почту гость не оставил — после нажатия будет текст сообщения и телефон гостя: свяжитесь с ним.",
                color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp
            )
            Spacer(Modifier.height(10.dp))
            // The note for the guest starts empty for each booking and is cut to 1000 characters.
            // Its label says it goes into the email or the message text, matching the email check
            // above.
            PoolField(
                value = note,
                onValueChange = { note = it.take(1000) },
                label = if (state.booking.email != null)
                    "Гостю в письме, если нужно, — отдельным абзацем после суммы"
                else
                    "Гостю, если нужно, — добавится к тексту сообщения",
                placeholder = "Например: здравствуйте, да, номер свободен",
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2
            )
            Spacer(Modifier.height(10.dp))
            // The personal note starts from booking.prepaymentComment and is cut to 500
            // characters. It is passed to onSubmit separately from the note for the guest.
            PoolField(
                value = personalNote,
                onValueChange = { personalNote = it.take(500) },
                label = "Заметка для себя, если нужна — гостю она не уходит",
                modifier = Modifier.fillMaxWidth(),
                maxLines = 2
            )
        }
    }
}
