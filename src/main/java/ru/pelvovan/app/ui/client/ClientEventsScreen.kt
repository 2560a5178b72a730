/*
 * Shows the client's event list. Events load once when the screen opens, and pull-to-refresh
 * reloads them. Each event becomes a card with its cover, dates, fee, how to pay, the client's own
 * signups and buttons to sign up athletes. Actions go to ClientViewModel. The two local pending
 * pairs decide which dialog is shown. Paying by QR first sets qrPending and then asks the view
 * model to open the QR file. While that dialog is up, the file loaded into state.viewing is shown
 * inside it rather than in the standalone FileViewer.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.EventItem
import ru.pelvovan.app.data.remote.EventSignup

/**
 * Entry screen. The optional onBack is passed to ScreenHeader.
 */
@Composable
fun ClientEventsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the event and signup whose QR payment dialog is open. Null means the dialog is hidden.
    // It is kept with remember, so it does not survive recreation of the activity.
    var qrPending by remember { mutableStateOf<Pair<EventItem, EventSignup>?>(null) }
    // Holds the event and signup waiting for cancel confirmation. Null hides the confirmation
    // dialog.
    var cancelPending by remember { mutableStateOf<Pair<EventItem, EventSignup>?>(null) }
    // The key is Unit, so events load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadEvents() }
    // The spinner follows state.eventsLoading. A manual refresh reloads the general client state
    // and then the events.
    PoolRefreshBox(refreshing = state.eventsLoading, onRefresh = {
        viewModel.refresh(); viewModel.loadEvents()
    }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Мероприятия", onBack = onBack)
                }
            }
            // This slot sits above the list, so an error stays visible even when there are no
            // events.
            item { ScreenError(state.error) }
            // The placeholder appears only for an empty list. The footer note below is added in
            // every case.
            if (state.events.isEmpty()) item {
                Text(
                    "Событий пока нет. Мероприятия заводят администраторы — соревнования, " +
                        "выезды. Как только бассейн добавит мероприятие, оно появится здесь с " +
                        "описанием и взносом.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            for (event in state.events) {
                // A stable key per event id keeps each card's remembered state, such as copiedInfo
                // in EventRow, attached to the same event when the list changes order or size.
                item(key = "event-${event.id}") {
                    EventRow(
                        item = event,
                        bitmap = event.coverId?.let { state.eventCovers[it] },
                        list = state.athletes,
                        onSignUp = { athleteId -> viewModel.signUpForEvent(event.id, athleteId) },
                        onCancel = { cancelPending = event to it },
                        onPay = { signup -> qrPending = event to signup; signup.qrAttachmentId?.let { viewModel.openFile(it, "QR для взноса") } },
                    )
                }
            }
            item {
                Text(
                    "Мероприятие, которого нет в списке, — внешнее соревнование другого бассейна. " +
                        "Чтобы на него записаться или передумать, напишите своему бассейну в чат: " +
                        "добавление и возврат взноса идут через администратора.",
                    color = Neutral700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
    // Closing the dialog clears the pending pair and also closes the file. Without closeFile, the
    // still-set state.viewing would reappear in the standalone FileViewer below.
    qrPending?.let { (event, signup) ->
        EventQrDialog(event, signup, state.viewing) { qrPending = null; viewModel.closeFile() }
    }
    cancelPending?.let { (event, signup) ->
        PoolDialog(
            title = "Отменить запись?",
            onDismiss = { cancelPending = null },
            actions = {
                PoolButton("Оставить", { cancelPending = null }, PoolButtonVariant.Secondary)
                PoolButton("Отменить запись", {
                    // Cancels by event id and athlete id, then hides the dialog straight away
                    // without waiting for the result.
                    viewModel.cancelEventSignup(event.id, signup.athleteId); cancelPending = null
                }, destructive = true)
            },
        ) {
            // For a paid signup, the warning points to the administrator about a refund. Otherwise
            // it says the athlete can sign up again while enrolment is open.
            val warning = if (signup.paidAt != null)
                " Взнос уже оплачен — про возврат напишите администратору в чат."
            else " Записаться снова можно, пока идёт набор."
            DialogText("${signup.name} · ${event.title}.$warning", color = Neutral700)
        }
    }
    // Пока открыт диалог оплаты по QR, файл показывается в нём, а не в отдельном просмотрщике.
    if (qrPending == null) {
        // Only shown when no QR dialog is open, and closing it goes through the same closeFile.
        state.viewing?.let { FileViewer(it, viewModel::closeFile) }
    }
}

/**
 * Диалог оплаты взноса за мероприятие по QR: кто и куда записан, сам QR и подсказка, как оплатить.
 */
@Composable
private fun EventQrDialog(item: EventItem, signup: EventSignup, file: ViewedFile?, onClose: () -> Unit) {
    // Parses the price text and truncates it to whole units. For example, "1500.90" becomes 1500.
    // A null or unparseable price becomes 0 and is passed to QrBody as is.
    val amount = item.price?.toDoubleOrNull()?.toLong() ?: 0L
    PoolDialog(
        title = "Оплатить по QR",
        onDismiss = onClose,
        actions = { PoolButton("Готово", onClose) },
    ) {
        DialogText("${item.title} · ${signup.name}", color = Neutral700)
        QrBody(
            file = file,
            amount = amount,
            missingText = "QR к этой записи бассейн ещё не выставил",
            intro = "Наведите банковское приложение: сумма и назначение платежа подставятся сами. " +
                "Оплата отметится из выписки за день-два.",
        )
    }
}

/**
 * One event card. It only reports user actions through the callbacks and changes no event data
 * itself.
 */
@Composable
private fun EventRow(
    item: EventItem,
    bitmap: ImageBitmap?,
    list: List<Athlete>,
    onSignUp: (String) -> Unit,
    onCancel: (EventSignup) -> Unit,
    onPay: (EventSignup) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Remembers the comment text last copied from this card. It is compared with each signup's
    // text, so the confirmation appears only under the signup that was copied.
    var copiedInfo by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Обложку показываем целиком (Fit); соотношение сторон — по размерам картинки, в пределах 0.66–2.4.
        if (bitmap != null) {
            // Height is raised to at least 1 to avoid dividing by zero. A 1200×400 cover gives
            // 3.0, which is clamped to 2.4. A 300×600 cover gives 0.5, which becomes 0.66.
            val aspect = (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                .coerceIn(0.66f, 2.4f)
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(aspect).clip(RoundedCornerShape(PoolCornerSmall)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(10.dp))
        }
        Text(item.title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 25.sp)
        // Copying endsOn into a local lets it smart-cast to non-null. A range is shown only when
        // the end date differs from the start date.
        val endsOn = item.endsOn
        Text(
            text = if (endsOn != null && endsOn != item.startsOn) {
                "${formatDate(item.startsOn)} — ${formatDate(endsOn)}"
            } else formatDate(item.startsOn),
            color = Ink,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
        // Взнос (только если сумма больше нуля) и способы его оплаты.
        val amount = item.price?.toDoubleOrNull()?.toLong()?.takeIf { it > 0 }
        val modes = item.payModes
        // These are exact list comparisons. Only a single "cash" or a single "coach" counts, so
        // ["cash", "coach"] matches neither.
        val cashOnly = modes == listOf("cash")
        val coachOnly = modes == listOf("coach")
        // Все способы — наличные (в бассейне или тренеру); для пустого списка тоже true.
        val cashLike = modes.all { it == "cash" || it == "coach" }
        // Номер для перевода (с банком в скобках) — только если среди способов есть перевод по телефону.
        val localPhone = item.payPhone?.takeIf { "phone" in modes }?.let { phone ->
            formatPhone(phone) + item.payBank?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        }
        Text(
            text = if (amount == null) "Бесплатно" else "Взнос ${money(amount)}",
            color = Ink,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        if (amount != null) {
            // Branches are tried in order. With several modes, each one is listed. An unknown mode
            // reads as QR, and "phone" without a number falls back to "телефона". A single-mode
            // list is matched by the next branches. An empty list, or a lone "phone" with no
            // payPhone, reaches the QR text at the end.
            val howToPay = when {
                modes.size > 1 -> buildString {
                    append("Оплатить можно:")
                    modes.forEach { m ->
                        append("\n— ")
                        when (m) {
                            "cash" -> append("наличными в бассейне у администратора")
                            "coach" -> append("наличными тренеру")
                            "phone" -> append("переводом по номеру ")
                                .append(localPhone ?: "телефона")
                            else -> append("онлайн по QR после записи")
                        }
                    }
                    // The reminder to name the athlete is added once, after the whole list, and
                    // only when a number is shown.
                    if (localPhone != null) append("\nПри переводе в комментарии обязательно укажите, за кого")
                }
                cashOnly -> "Оплата наличными в бассейне, у администратора"
                coachOnly -> "Оплата наличными тренеру"
                localPhone != null ->
                    "Оплата переводом по номеру ${localPhone}\n" +
                        "В комментарии к переводу обязательно укажите, за кого"
                else -> "Оплата онлайн — по QR после записи"
            }
            Text(
                text = howToPay,
                color = Ink,
                fontSize = 16.5.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp,
            )
        }
        // Описание — обычным текстом под взносом, только если оно непустое.
        val details = item.details?.takeIf { it.isNotBlank() }
        if (details != null) {
            Text(
                text = details,
                color = Ink,
                fontSize = 16.5.sp,
                lineHeight = 24.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Свои записи: статус взноса, реквизиты для перевода и кнопки оплаты и отмены.
        item.mine.forEach { signup ->
            Column(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Paid status wins over payment mode. An unpaid signup on an event whose modes are
                // all cash-like, including an empty list, reads as paying in cash.
                Text(
                    text = signup.name + when {
                        signup.paidAt != null -> " · взнос оплачен"
                        cashLike -> " · записан, оплата наличными"
                        else -> " · записан, не оплачено"
                    },
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // Реквизиты для перевода — только когда платят по номеру, ещё не оплачено и сумма известна.
                if (localPhone != null && signup.paidAt == null && amount != null) {
                    // This one string is shown in the instruction, put on the clipboard and used
                    // to match the confirmation. For example, "Иван, Кубок города".
                    val compareInfo = "${signup.name}, ${item.title}"
                    Text(
                        text = "Переведите ${money(amount)} по номеру $localPhone. " +
                            "В комментарии к переводу обязательно напишите: «$compareInfo»",
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    PoolButton(
                        text = "Скопировать комментарий",
                        onClick = {
                            clipboard.setText(AnnotatedString(compareInfo)); copiedInfo = compareInfo
                        },
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // Copying for another signup replaces copiedInfo, so the confirmation moves to
                    // that signup.
                    if (copiedInfo == compareInfo) {
                        Text("Скопировано — вставьте в комментарий к переводу",
                            color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                    }
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The QR button needs both an unpaid signup and a QR attachment on it. The
                    // cancel button is always shown.
                    if (signup.paidAt == null && signup.qrAttachmentId != null) {
                        PoolButton("Оплатить по QR", { onPay(signup) }, compact = true)
                    }
                    // Отмена записи — рядом с оплатой, неприметной кнопкой.
                    PoolButton("Отменить", { onCancel(signup) }, PoolButtonVariant.Ghost, compact = true)
                }
            }
        }
        // Athlete ids that already have a signup on this event. They are excluded from the signup
        // buttons.
        val signedIds = item.mine.mapTo(mutableSetOf()) { it.athleteId }
        val freeAthletes = list.filter { it.id !in signedIds }
        // Signup buttons are shown only for an active event that still has unsigned athletes.
        if (item.active && freeAthletes.isNotEmpty()) {
            // Кнопки записи переносятся на следующую строку, если не помещаются в ширину.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label depends on the total number of athletes, not on how many remain. With
                // two athletes and one already signed, the remaining button still names its
                // athlete.
                freeAthletes.forEach { athlete ->
                    PoolButton(
                        text = if (list.size > 1) "Записать: ${athlete.firstName}" else "Записаться",
                        onClick = { onSignUp(athlete.id) },
                        variant = PoolButtonVariant.Secondary,
                        compact = true,
                    )
                }
            }
        }
    }
}
