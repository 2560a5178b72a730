/*
 * Shows the admin list of sauna bookings in three tabs and a dialog for confirming or declining
 * one booking. SaunaScreen reads bookings from the view model's sauna state and asks it to load
 * once. On every recomposition it derives the three tab lists from that one list and renders a
 * card for each booking. Picking a status on a card stores the booking and that status in motion,
 * which opens DecisionDialog. The dialog's onDone passes the status, reason and cash desk number
 * to setSaunaStatus and clears motion, which closes the dialog.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.data.remote.SaunaBooking

@Composable
private fun SaunaScreen(onBack: () -> Unit) {
    // The view model is created inside remember, so it lasts while this composable stays in
    // composition and is rebuilt if it leaves.
    val vm = remember { AdminSectionsViewModel() }
    val bookings by vm.sauna.collectAsState()
    var tab by remember { mutableStateOf(0) } // 0 — текущие, 1 — выданные, 2 — неактивные
    // Non-null only while the decision dialog is open; it holds the booking and the status chosen
    // on its card.
    var motion by remember { mutableStateOf<Pair<SaunaBooking, String>?>(null) } // confirmed | declined
    val today = remember { currentLocalDate() }
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs this once each time the screen enters composition; loaded flips only after
    // loadSauna returns, and the loader check below relies on that.
    LaunchedEffect(Unit) { vm.loadSauna(); loaded = true }

    // Date and start time are joined into one string and compared with today as plain strings, so
    // the order holds only while both use the same fixed-width format. If today is just the date
    // part, a booking on that date does not count as earlier, because a string that extends
    // another sorts after it.
    fun key(b: SaunaBooking) = "${b.date} ${b.timeFrom}"
    // Upcoming bookings with an active status, earliest first by date and then by start time.
    val active = bookings
        .filter { b -> SAUNA_ACTIVE.contains(b.status ?: "") && key(b) >= today }
        .sortedWith(compareBy({ it.date }, { it.timeFrom }))
    // Done or past bookings, newest date first; bookings on the same date keep their list order. A
    // cancelled booking in the past matches both this filter and the inactive one, so it shows in
    // two tabs.
    val issued = bookings
        .filter { b -> b.status == "done" || key(b) < today }
        .sortedByDescending { it.date }
    // Cancelled or declined bookings, newest first by creation time; when createdAt is null, the
    // date-and-time string is used instead.
    val inactive = bookings
        .filter { b -> b.status == "cancelled" || b.status == "declined" }
        .sortedByDescending { b -> b.createdAt ?: (b.date + " " + b.timeFrom) }

    AdminShell(title = "Сауна", onBack = onBack) {
        // An empty list shows the loader until the load has returned; after that, an empty list
        // shows the tabs, and the selected tab its EmptyBlock.
        if (bookings.isEmpty() && !loaded) Loader()
        else Column(
            Modifier.fillMaxWidth().padding(horizontal = Theme.space.md, vertical = Theme.space.sm),
            verticalArrangement = Arrangement.spacedBy(Theme.space.sm)
        ) {
            Segmented(
                listOf("Текущие · ${active.size}", "Выданные · ${issued.size}", "Неактивные · ${inactive.size}"),
                tab
            ) { tab = it }

            // Any tab value other than 0 or 1 falls through to the inactive list.
            val list = when (tab) { 0 -> active; 1 -> issued; else -> inactive }
            val empty = when (tab) { 0 -> "Заявок на баню нет"; 1 -> "Выданных броней пока нет"; else -> "Неактивных броней нет" }

            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Theme.space.sm)) {
                if (list.isEmpty()) EmptyBlock(empty)
                list.forEach { b ->
                    val on = SAUNA_ACTIVE.contains(b.status ?: "")
                    // Only bookings with an active status get status actions and removal; other
                    // bookings pass null for both. The note shows the first non-null of cost text,
                    // admin note and client note, so a booking with cost text hides its notes.
                    BookingCard(
                        title =
                            "${b.date} · ${b.timeFrom}–${b.timeTo} · ${b.guests ?: "—"} гост." +
                                (if (b.skipPrepay == true) " · БЕЗ ПРЕДОПЛАТЫ" else ""),
                        status = b.status ?: "new",
                        name = b.clientName ?: "—",
                        phoneValue = b.clientPhone,
                        email = b.clientEmail,
                        note = costText(b) ?: b.adminNote ?: b.clientNote,
                        onSetStatus = if (on) { s -> motion = b to s } else null,
                        onSetStatusLabel = { s -> if (s == "prepay") "Предоплата получена" else null },
                        onRemove = if (on) ({ vm.deleteSauna(b.id) }) else null
                    )
                }
            }
        }
    }

    // onDone trims both inputs and turns blank ones into null, so "  " becomes null. free is true
    // when prepay is skipped or rounds to zero: 0.4 gives 0 and counts as free, while 0.5 rounds
    // up to 1 and does not.
    motion?.let { (b, status) ->
        DecisionDialog(
            booking = b,
            status = status,
            free = b.skipPrepay == true || (b.cost?.prepay ?: 0.0).roundToInt() == 0,
            onDone = { note, communal ->
                vm.setSaunaStatus(b.id, status, note.trim().ifEmpty { null }, communal.trim().ifEmpty { null })
                motion = null
            },
            onClose = { motion = null }
        )
    }
}

/**
 * Решение по заявке на баню: подтвердить или отклонить.
 */
@Composable
private fun DecisionDialog(
    booking: SaunaBooking,
    status: String,          // confirmed | declined
    free: Boolean,           // бронь без предоплаты
    onDone: (note: String, communal: String) -> Unit,
    onClose: () -> Unit
) {
    // Keyed on the booking and the status, so typed text resets when the dialog opens for another
    // booking or action but not on each recomposition.
    val note = remember(booking.id, status) { mutableStateOf("") }
    val communal = remember(booking.id, status) { mutableStateOf("") }
    // отклонение, о котором можно написать гостю на почту
    val declining = status == "declined" && booking.email != null
    // подтвердить можно новую заявку или заявку с предоплатой, если у гостя есть почта
    val canAccept = status == "confirmed" && (booking.status == "new" || booking.status == "prepay") &&
        booking.email != null
    // подтверждение брони, предоплата по которой уже отмечена
    val needsComm = status == "confirmed" && booking.status == "prepay"
    // Empty when there is no cost or no on-site amount; otherwise the amount is rounded to whole
    // units first, so 1499.6 becomes 1500.
    val onsiteText =
        booking.cost?.onSite?.let { " — на месте " + money(it.roundToLong()) } ?: ""
    // When confirming a booking that is not yet prepaid and has no email, the confirm button only
    // closes the dialog and does not call onDone.
    PoolDialog(
        title = when {
            // needsComm is checked first, so a prepaid booking gets this title even when free is
            // also true.
            needsComm -> "Предоплата получена"
            status == "confirmed" && free -> "Подтвердить без предоплаты"
            status == "confirmed" -> "Подтвердить заявку"
            else -> "Отклонить заявку"
        },
        onClose = onClose,
        footer = {
            PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (status == "confirmed") "Подтвердить" else "Отклонить",
                onClick = {
                    if (status == "confirmed" && !needsComm && booking.email == null) onClose()
                    else onDone(note.value, communal.value)
                },
                destructive = status == "declined"
            )
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Theme.space.md)) {
            // Branches are tried in order: a prepaid confirmation, a decline with email, any
            // request without email (a decline included), a free confirmation, then a paid
            // confirmation.
            when {
                needsComm -> Text(
                    "Предоплата уже отмечена. Подтвердите час — мы пришлём гостю письмо, что бронь подтверждена, " +
                        "и оставшуюся сумму" + onsiteText + " к оплате на месте. Укажите номер кассы, в которую пробили чек.",
                    style = Theme.type.body, color = Theme.colors.ink2
                )
                declining -> Text(
                    "Гость получит письмо, что баня в выбранное время недоступна. Причину впишите ниже — мы покажем её в письме.",
                    style = Theme.type.body, color = Theme.colors.ink2
                )
                booking.email == null -> Text(
                    "У этой заявки нет почты гостя — письмо с реквизитами некуда отправить. Бронь можно только отклонить.",
                    style = Theme.type.body, color = Theme.colors.ink2
                )
                free -> Text(
                    "Гость получит письмо, что баня забронирована. Автономка, если есть, тоже назначится. При оплате на месте назначьте кассу ниже — когда вы пробьёте чеки.",
                    style = Theme.type.body, color = Theme.colors.ink2
                )
                else -> Text(
                    "Гость получит письмо с реквизитами и суммой предоплаты. Без подтверждения оплаты бронь самоотменится через 96 часов.",
                    style = Theme.type.body, color = Theme.colors.ink2
                )
            }
            // The reason field shows only when a decline email can be sent; a decline without
            // email submits an empty reason, which the caller turns into null.
            if (declining) {
                PoolTextField(note.value, { note.value = it }, "Причина отклонения", placeholder = "например: уже есть бронь")
            }
            // The cash desk field shows for a prepaid confirmation or for a new or prepaid request
            // that has an email; its label and hint change with free.
            if (needsComm || canAccept) {
                PoolTextField(
                    communal.value, { communal.value = it },
                    if (free) "Номер кассы (необязательно)" else "Номер кассы (необязательно — но бронь не пройдёт, пока не указана)",
                    placeholder = "например: 4"
                )
                Text(
                    if (free)
                        "Коммунальная бронь: подтвердить можно без оплаты. Если оплата пройдёт на месте — укажите номер кассы, когда будете пробивать чек."
                    else
                        "Если оплата пройдёт сразу, назначьте здесь же, в какой кассе её пробьют.",
                    style = Theme.type.caption, color = Theme.colors.ink3
                )
            }
        }
    }
}
