/*
 * Renders the staff section for events: a refreshable event list, a create/edit dialog with pay
 * modes and a cover picture, and a per-event roster with payment marks. AdminEventsScreen collects
 * EventsViewModel state and hands the whole screen to EventRosterScreen while state.open is
 * non-null, otherwise it draws the list. Local remember flags open the dialogs, while the cover
 * being edited lives in the view model between startCover and endCover. Roster actions pass a
 * callback whose ok flag closes the dialog only on success, so a failed call leaves it open.
 * Roster members are filtered by surname and grouped by group name, and groups fold unless a
 * search is active, there is a single group or the group was opened by hand.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.admin.AdminViewModel
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.StaffEvent
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.EventMember
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.data.remote.EventForm
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.phoneOrContains
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.parentPhones
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.data.remote.ClientAthlete
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolOutlineButton
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolConsentCheck
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.EmptyState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState

private const val COVER_PX = 640

internal val COVER_MIMES = setOf("image/jpeg", "image/png")

/** Просмотр событий: pull-to-refresh включён. */
@Composable
fun AdminEventsScreen(model: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The factory lambda runs only when no EventsViewModel exists yet for this owner, so later
    // recompositions reuse the same instance and its state.
    val eventsModel = viewModel { EventsViewModel(pool.api) }
    // Collection pauses while the lifecycle is below STARTED, so the list does not update in the
    // background.
    val state by eventsModel.state.collectAsStateWithLifecycle()

    // Пикер обложки; обложка на время диалога создания хранится в EventsViewModel.
    var showCover by remember { mutableStateOf(false) }
    // A null file means the picker was dismissed and is ignored; a picked file goes to pickCover,
    // which feeds state.cover shown in the creation dialog.
    val pickFromLibrary = rememberFilePicker { file -> file?.let(eventsModel::pickCover) }

    // Открытое мероприятие — весь экран уходит в ростер; назад — к списку.
    state.open?.let {
        // The early return skips everything below, so the list's back handler and creation dialog
        // are not composed while a roster is open; closeEvent serves as the roster's back action.
        EventRosterScreen(eventsModel, model, eventsModel::closeEvent)
        return
    }
    // This handler is reached only when no event is open, so system back leaves the section from
    // the list and the roster registers its own.
    PoolBackHandler(onBack = onBack)
    // Диалог создания мероприятия.
    if (showCover) {
        // With event = null the dialog is a creation form. On save the form goes to create before
        // endCover and the flag is reset, so the cover state is ended right after the request is
        // sent.
        EventDialog(
            event = null,
            cover = state.cover,
            onPickCover = pickFromLibrary,
            onDropCover = eventsModel::dropCover,
            onSave = {
                eventsModel.create(it)
                eventsModel.endCover()
                showCover = false
            },
            onClose = { eventsModel.endCover(); showCover = false },
        )
    }

    Box(Modifier.fillMaxSize()) {
        // The refresh spinner shows only for a reload with items already on screen; the first load
        // with an empty list uses LoadingPlaceholder, so two spinners never show together.
        PoolRefreshBox(state.loading && state.items.isNotEmpty(), eventsModel::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    ) {
                        ScreenHeader("Мероприятия", onBack = onBack)
                        // startCover(null) is called before the flag is raised, so the dialog
                        // opens with cover state for a new event that has no existing cover id.
                        PoolButton("Мероприятие", { eventsModel.startCover(null); showCover = true }, icon = Res.drawable.ic_plus)
                        Spacer(Modifier.height(8.dp))
                    }
                }
                when {
                    // At most one placeholder is chosen and the order matters: loading beats error
                    // and error beats empty. For example, a reload that is still loading with an
                    // old error and no items shows the spinner.
                    state.loading && state.items.isEmpty() -> item { LoadingPlaceholder() }
                    state.error != null && state.items.isEmpty() -> item { ListErrorItem(eventsModel, state) }
                    state.items.isEmpty() -> item { EmptyPlaceholder() }
                }
                // Keys are event ids, so each row keeps its identity across refreshes; LazyColumn
                // requires these keys to be unique within the list.
                items(state.items, key = { it.id }) { event ->
                    EventItem(event, eventsModel)
                }
                item { ListFooter() }
            }
        }
        // The toast host sits outside the refresh box and overlays the list; clearMessage lets it
        // clear the shown message.
        PoolToastHost(state.message, eventsModel::clearMessage)
    }
}

/** Строка события: название, цена, даты, прошло/закрыта, отбивки «записано/оплатили». */
@Composable
private fun EventRow(event: StaffEvent, onOpen: () -> Unit) {
    // The last day of the event is endsOn, or startsOn for a one-day event with no end.
    val last = event.endsOn ?: event.startsOn
    // Dates are compared as strings, which matches chronological order only for a fixed-width
    // year-first format as produced by today().
    val passed = last < today()
    Column(verticalArrangement =  Arrangement.Top, horizontalAlignment = Alignment.Companion.Start, modifier = Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.Companion.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(event.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(money(event.price), fontSize = 14.sp, lineHeight = 18.sp, color = Ink)
        }
        // listOfNotNull drops the missing parts, so " · " appears only between the parts that are
        // present.
        val meta = listOfNotNull(whenText(event), if (passed) "прошло" else null,
            if (!event.active) "запись закрыта" else null).joinToString(" · ")
        Text(meta, fontSize = 13.sp, lineHeight = 17.sp, color = Neutral700)
        Row(verticalAlignment = Alignment.Companion.Top, modifier = Modifier.padding(top = 5.dp)) {
            // The tag is Ok only when someone signed up and everyone paid; with zero signed it
            // stays Wait even though paid equals signed.
            Tag("записано ${event.signed} · оплатили ${event.paid}",
                if (event.signed > 0 && event.paid == event.signed) RowStatus.Ok else RowStatus.Wait)
            if (event.onSite) { Spacer(Modifier.width(6.dp)); Tag("на сайте", RowStatus.Ok) }
            Spacer(Modifier.width(6.dp))
            // Codes map to Russian labels and any unknown code falls to the else branch, which
            // also covers "online"; an empty list gives an empty tag.
            Tag(event.payModes.joinToString(" · ") { when (it) {
                "phone" -> "по номеру телефона"; "cash" -> "наличными"; "coach" -> "наличными тренеру"; else -> "онлайн" } },
                RowStatus.Info)
        }
    }
}

/** «Когда» события для строки. */
private fun whenText(event: StaffEvent): String {
    // A range is shown only when an end exists and differs from the start; an end equal to the
    // start shows the single date.
    val end = event.endsOn
    return if (end != null && end != event.startsOn) "${formatDate(event.startsOn)} — ${formatDate(end)}"
    else formatDate(event.startsOn)
}

@Composable
private fun RosterGroupHeader(
    title: String,
    subtitle: String?,
    expanded: Boolean,
    onToggle: (() -> Unit)?,
) {
    // Заголовок группы, он же кнопка «свернуть/показать». Без onToggle --
    // неинтерактивный.
    val base = Modifier.fillMaxWidth()
    // Only an interactive header gets the click modifier, and the padding is added after it, so
    // the whole padded row responds to taps.
    val interactive = if (onToggle != null) base.clickable(onClick = onToggle) else base
    Row(
        modifier = interactive.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the title column all remaining width, keeping the toggle label at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = Ink, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            if (subtitle != null) {
                Text(subtitle, fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp)
            }
        }
        // The label only names the next action; the click itself belongs to the whole row.
        if (onToggle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                if (expanded) "свернуть" else "показать",
                fontSize = 13.sp,
                color = Neutral700,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
private fun MemberRow(
    member: EventMember,
    price: String,
    onPaid: (Boolean) -> Unit,
    onReceipt: (() -> Unit)?,
    onDrop: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(member.athleteName, style = MaterialTheme.typography.titleSmall)
                // A blank or missing group becomes "без группы", while a blank parent name or
                // phone is dropped from the detail line.
                val group = member.groupName?.takeIf { it.isNotBlank() } ?: "без группы"
                val parent = member.contactName?.takeIf { it.isNotBlank() }
                val phone = member.contactPhone?.takeIf { it.isNotBlank() }?.let(::formatPhone)
                val detail = listOfNotNull(group, parent, phone).joinToString(" · ")
                Text(detail, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                // Кто записал участника.
                member.addedBy?.takeIf { it.isNotBlank() }?.let { addedBy ->
                    Text("записал $addedBy", color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // The right-hand text is the amount, the payment date and an optional change line for
            // a paid member, or "не оплачено" otherwise.
            val payInfo = if (member.paidAt != null) {
                // Сумма оплаты участника; если её нет — текущая цена события.
                val amount = money(member.paidAmount ?: price)
                val date = formatDate(member.paidAt!!)
                // Сдача показывается, только если она больше нуля.
                val change = member.paidChange?.toDoubleOrNull()?.toLong() ?: 0L
                val refund = if (change > 0) "\nсдача ${money(change)} в перерасчёт" else ""
                "$amount · $date$refund"
            } else {
                "не оплачено"
            }
            // The colour follows the same paidAt test: Ink for paid, Magenta700 for unpaid.
            Text(
                payInfo,
                color = if (member.paidAt != null) Ink else Magenta700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
        FlowRow(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One button toggles payment: an unpaid member gets onPaid(true), a paid one gets
            // onPaid(false), which the caller routes through a confirmation.
            if (member.paidAt == null) {
                PoolButton("Оплатил", { onPaid(true) }, compact = true)
            } else {
                PoolButton("Снять оплату", { onPaid(false) }, variant = PoolButtonVariant.Ghost, compact = true)
            }
            // The receipt button appears only when the caller supplies a callback, which
            // eventRosterMemberItem does only for events with online payment.
            if (onReceipt != null) {
                PoolButton("Квитанция", onReceipt, variant = PoolButtonVariant.Secondary, compact = true)
            }
            PoolButton("Убрать", onDrop, variant = PoolButtonVariant.Ghost, destructive = true, compact = true)
        }
    }
}

@Composable
private fun EventDialog(
    event: StaffEvent?,
    cover: EventCover?,
    onPickCover: () -> Unit,
    onDropCover: () -> Unit,
    onSave: (EventForm) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no keys, so every field takes its start value from event once, when the dialog
    // enters composition, and then holds the user's edits.
    var title by remember { mutableStateOf(event?.title ?: "") }
    var startsOn by remember { mutableStateOf(event?.startsOn ?: today()) }
    var endsOn by remember { mutableStateOf(event?.endsOn ?: "") }
    // A stored price such as "1500.00" becomes 1500.0, then 1500, then "1500"; a missing or
    // non-numeric price starts as "0".
    var price by remember { mutableStateOf(event?.price?.toDoubleOrNull()?.toInt()?.toString() ?: "0") }
    var details by remember { mutableStateOf(event?.details ?: "") }
    var onSite by remember { mutableStateOf(event?.onSite ?: false) }
    // Pay modes are kept as a set while editing; the fixed order is restored when the form is
    // built.
    var payModes by remember { mutableStateOf(event?.payModes?.toSet() ?: emptySet<String>()) }
    var payPhone by remember { mutableStateOf(event?.payPhone?.let { formatPhone(it) } ?: "") }
    var payBank by remember { mutableStateOf(event?.payBank ?: "") }
    // Only digits count, so spaces, dashes, brackets and a plus sign entered in the field do not
    // affect validation.
    val payPhoneDigits = payPhone.filter { it.isDigit() }
    // 11 цифр с 7 или 8 в начале либо 10 цифр без кода страны
    val payPhoneValid = (payPhoneDigits.length == 11 && (payPhoneDigits[0] == '7' || payPhoneDigits[0] == '8')) ||
        payPhoneDigits.length == 10
    // The phone and bank are checked only when phone transfer is chosen. For example "+7" followed
    // by ten digits gives 11 digits starting with 7 and passes, and so does any 10-digit number,
    // but the bank must also be non-blank.
    val payModeValid = "phone" !in payModes || (payPhoneValid && payBank.isNotBlank())
    // An empty end means a one-day event; otherwise the end must not sort before the start under
    // string comparison.
    val datesValid = startsOn.isNotBlank() && (endsOn.isBlank() || endsOn >= startsOn)
    // Saving stays disabled while the cover upload is in progress.
    val coverBusy = cover?.uploading == true
    // A non-zero price needs at least one pay mode, while a free event may have none. For example
    // "500" with no modes is invalid, and "0" or an empty field is valid.
    val priceValid = payModes.isNotEmpty() || (price.toIntOrNull() ?: 0) == 0
    // The title must have at least two characters after trimming.
    val valid = title.trim().length > 1 && datesValid && !coverBusy && priceValid && payModeValid
    // The saved form trims text, sends a blank end or details as null and an unparsable price as
    // 0. coverId is the cover id if any, otherwise "" when editing and null when creating. Modes
    // are reordered to online, cash, coach, phone, or null if none is chosen, and phone and bank
    // are sent only for phone transfer.
    PoolDialog(
        title = if (event == null) "Новое мероприятие" else "Мероприятие",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (event == null) "Создать" else "Сохранить",
                onClick = { onSave(EventForm(title.trim(), startsOn, endsOn.ifBlank { null }, price.toIntOrNull() ?: 0, details.trim().ifBlank { null }, coverId = cover?.id ?: if (event != null) "" else null, onSite = onSite, payModes = listOf("online", "cash", "coach", "phone").filter { it in payModes }.ifEmpty { null }, payPhone = if ("phone" in payModes) payPhone.trim() else null, payBank = if ("phone" in payModes) payBank.trim() else null)) },
                enabled = valid,
            )
        },
        content = {
            // Длинная форма прокручивается внутри окна, кнопки остаются на месте.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                PoolField(title, { title = it }, label = "Название", placeholder = "Соревнования на призы клуба")
                Spacer(Modifier.height(12.dp))
                DateField(startsOn, { startsOn = it }, label = "Начало")
                Spacer(Modifier.height(12.dp))
                DateField(
                    endsOn, { endsOn = it }, label = "Окончание",
                    hint = if (!datesValid) "Окончание раньше начала" else "Пусто — мероприятие на один день",
                )
                Spacer(Modifier.height(12.dp))
                // Input keeps digits only and at most six of them, so the price ranges from 0 to
                // 999999.
                PoolField(
                    price, { v -> price = v.filter { it.isDigit() }.take(6) },
                    label = "Стоимость участия, ₽", keyboardType = KeyboardType.Number,
                    error = if (!priceValid) "Выберите форму оплаты" else null,
                )
                SectionKicker("Форма оплаты — можно несколько")
                // Each Triple gives the code, title and hint; a toggle adds or removes only that
                // code from the set.
                EVENT_PAY_MODES.forEach { (mode, label, hint) ->
                    PoolConsentCheck(
                        checked = mode in payModes, title = label, subtitle = hint,
                        onToggle = { on -> payModes = if (on) payModes + mode else payModes - mode },
                        legalLinks = false,
                    )
                }
                // Номер и банк нужны только для перевода по номеру телефона.
                if ("phone" in payModes) {
                    // The field accepts digits and the characters "+ -()" up to 20 characters; the
                    // digit count is validated separately above.
                    PoolField(
                        payPhone, { v -> payPhone = v.filter { it.isDigit() || it in "+ -()" }.take(20) },
                        label = "Номер телефона для перевода", placeholder = "+7 913 123-45-67",
                        keyboardType = KeyboardType.Phone,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Bank names are cut at 80 characters.
                    PoolField(payBank, { payBank = it.take(80) }, label = "Банк", placeholder = "Например, Сбербанк")
                    // The warning shows only while phone transfer is chosen and the phone or bank
                    // fails the check.
                    if (!payModeValid) Text(
                        "Укажите номер телефона и банк для перевода",
                        color = Magenta700, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                PoolField(
                    details, { details = it }, label = "Подробности", placeholder = "Где собираемся, что взять",
                    singleLine = false, minLines = 2,
                )
                SectionKicker("Картинка")
                Text(
                    "Афиша мероприятия: на сайте и в «Мероприятиях» у клиентов. Фото JPG или PNG.",
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                CoverPreview(cover)
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label is chosen in order: uploading first, then "replace" when a cover
                    // id exists, else "upload"; the button is disabled during an upload.
                    PoolButton(
                        when {
                            coverBusy -> "Загружаем…"
                            cover?.id != null -> "Заменить картинку"
                            else -> "Загрузить картинку"
                        },
                        onPickCover, PoolButtonVariant.Secondary, enabled = !coverBusy, compact = true,
                    )
                    // Removal is offered only for an existing cover id and not during an upload.
                    if (cover?.id != null && !coverBusy) {
                        PoolButton("Убрать", onDropCover, PoolButtonVariant.Ghost, destructive = true, compact = true)
                    }
                }
                PoolConsentCheck(
                    checked = onSite, title = "Опубликовать на сайте",
                    subtitle = "Мероприятие появится на главной странице сайта с картинкой.",
                    onToggle = { onSite = it }, legalLinks = false,
                )
                // Уведомление о записи уходит только при создании.
                if (event == null) Text(
                    "Всем клиентам придёт уведомление «Объявлена запись на новое мероприятие» с его названием.",
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        },
    )
}

@Composable
private fun CoverPreview(cover: EventCover?) {
    // The preview draws the bitmap when the cover state holds one; otherwise it shows a text
    // placeholder.
    val bmp = cover?.bitmap
    Box(
        Modifier.fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(Neutral200),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = "Картинка мероприятия",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // "Загружаем…" also appears when an id exists but no bitmap is held yet; only the case
            // with no upload and no id shows "без картинки".
            Text(
                if (cover?.uploading == true || cover?.id != null) "Загружаем…" else "без картинки",
                color = Neutral700,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun AddToEventDialog(
    title: String,
    price: String,
    cash: Boolean,
    phone: Boolean = false,
    coach: Boolean = false,
    clients: List<ClientRow>,
    already: Set<String>,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The query is kept as a MutableState so the body composable can write it, while this function
    // reads it through the delegate.
    val query = remember { mutableStateOf("") }
    val q by query
    // Athletes not yet added, matched by name or parent phone; at most 30 shown.
    val pairs = buildList {
        // Clients are flattened to (client, athlete) pairs, and a client with null athletes
        // contributes none; the pair keeps the client's phones for matching.
        clients.forEach { row -> row.athletes.orEmpty().forEach { a -> add(row to a) } }
    }.filter { it.second.id !in already }
        .filter {
            // A blank query keeps every pair; otherwise an athlete matches by name through
            // containsFolded or by any parent phone through phoneOrContains.
            q.isBlank() ||
                it.second.name.containsFolded(
                    q,
                ) ||
                phoneOrContains(q, *it.first.parentPhones())
        }
        .take(30)
    PoolDialog(
        title = "Кого записать",
        onDismiss = onClose,
        actions = { PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary) },
    ) {
        // The flags are renamed here: cash becomes inPool, coach becomes byTrainer and phone
        // becomes byPhone.
        addToEventDialogBody(
            title = title,
            amount = price,
            inPool = cash,
            byTrainer = coach,
            byPhone = phone,
            found = pairs,
            allClients = clients,
            query = query,
            onPick = onPick,
        )
    }
}

/**
 * Содержимое диалога добавления в мероприятие: условия оплаты, поиск по фамилии или телефону
 * и список найденных спортсменов; нажатие на строку передаёт id спортсмена в [onPick].
 */
@Composable
private fun addToEventDialogBody(
    title: String,
    amount: String,
    inPool: Boolean,
    byTrainer: Boolean,
    byPhone: Boolean,
    found: List<Pair<ClientRow, ClientAthlete>>,
    allClients: List<ClientRow>,
    query: MutableState<String>,
    onPick: (String) -> Unit,
) {
    // The suffix checks cash, then coach, then phone transfer and is empty when no flag is set.
    Text(
        "«$title» · участие ${money(amount)}" +
            when {
                inPool -> ", наличными в бассейне"
                byTrainer -> ", наличными тренеру"
                byPhone -> ", переводом по номеру телефона"
                else -> ""
            } +
            ". Деньги берут отдельно — отметьте оплату, когда принесут.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = query.value,
        onValueChange = { query.value = it },
        label = "Фамилия или телефон",
    )
    Spacer(Modifier.height(10.dp))
    // An empty client list means the base has not arrived yet, which is told apart from a search
    // with no matches or with everyone already added.
    if (found.isEmpty()) {
        val empty = if (allClients.isEmpty()) "Список клиентов ещё не загрузился"
        else "Никого не нашлось — или все уже записаны."
        Text(empty, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    }
    // A tap sends only the athlete id; the dialog stays open until the caller closes it after a
    // successful add.
    found.forEach { (client, athlete) ->
        Column(
            Modifier.fillMaxWidth()
                .clickable { onPick(athlete.id) }
                .padding(vertical = 8.dp),
        ) {
            Text(athlete.name, style = MaterialTheme.typography.titleSmall)
            // The detail line holds the birth year when known, the group or "без группы", and the
            // client's formatted phone.
            Text(
                listOfNotNull(athlete.birthYear?.let { "$it г. р." }, athlete.groupName ?: "без группы", formatPhone(client.phone))
                    .joinToString(" · "),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun EventRosterScreen(model: EventsViewModel, admin: AdminViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val adminState by admin.state.collectAsStateWithLifecycle()
    // With no open event the roster composes nothing and returns before any dialog or back handler
    // is set up.
    val event = state.open ?: return
    var coverOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var addOpen by remember { mutableStateOf(false) }
    var removeMember by remember { mutableStateOf<EventMember?>(null) }
    var unpayMember by remember { mutableStateOf<EventMember?>(null) }
    // Поиск по фамилии и свёрнутые группы состава.
    var searchText by remember { mutableStateOf("") }
    // This set holds the names of groups opened by hand; it is consulted only when folding
    // applies.
    var openGroups by remember { mutableStateOf<Set<String>>(emptySet()) }
    // remember(model) keeps one callback per view model across recompositions; a null file from a
    // dismissed picker is ignored.
    val pickCover = rememberFilePicker(remember(model) { { file: PickedFile? -> if (file != null) model.pickCover(file) } })

    // Системная «назад» вызывает onBack.
    PoolBackHandler(onBack = onBack)

    // The edit dialog closes only when editEvent reports ok, so the form stays open with its input
    // after a failed save; dismissing it calls endCover.
    if (coverOpen) {
        EventDialog(
            event, state.cover,
            onPickCover = pickCover,
            onDropCover = model::dropCover,
            onSave = { form -> model.editEvent(event.id, form) { ok -> if (ok) coverOpen = false } },
            onClose = { model.endCover(); coverOpen = false }
        )
    }
    // Deletion runs from the confirm button, and the dialog closes only when deleteEvent reports
    // success.
    if (deleteOpen) {
        PoolDialog(
            "Удалить мероприятие",
            { deleteOpen = false },
            {
                PoolOutlineButton("Удалить") {
                    model.deleteEvent(event.id) { ok -> if (ok) deleteOpen = false }
                }
            }
        ) {
            Text(
                "«${event.title}» уйдёт вместе со списком участников. Записанным придёт уведомление об отмене: " +
                    "люди отпрашиваются с работы и собирают ребёнка.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }
    // Each flag is true only when payModes is exactly that single mode, so an event with cash and
    // phone gets no suffix. Athletes already in the roster are excluded by id.
    if (addOpen) {
        AddToEventDialog(
            title = event.title, price = event.price.orEmpty(),
            cash = event.payModes == listOf("cash"), phone = event.payModes == listOf("phone"),
            coach = event.payModes == listOf("coach"),
            clients = adminState.allClients, // полная база клиентов
            already = state.members.map { it.athleteId }.toSet(),
            onPick = { given ->
                model.addToEvent(event.id, given) { ok -> if (ok) addOpen = false }
            },
            onClose = { addOpen = false }
        )
    }
    // The removal confirmation is tied to the member held in removeMember and is cleared only when
    // removeFromEvent succeeds.
    removeMember?.let { member ->
        PoolDialog(
            "Убрать из списка",
            { removeMember = null },
            {
                PoolOutlineButton("Убрать") {
                    model.removeFromEvent(event.id, member.athleteId) { ok -> if (ok) removeMember = null }
                }
            }
        ) {
            Text(
                "${member.athleteName} перестанет числиться участником «${event.title}».",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }
    // Clearing a payment always goes through this dialog; markPaid with paid = false runs only
    // from its button and closes it on success.
    unpayMember?.let { member ->
        PoolDialog(
            "Снять отметку об оплате?",
            { unpayMember = null },
            {
                PoolOutlineButton("Снять") {
                    model.markPaid(event.id, member.athleteId, paid = false) { ok -> if (ok) unpayMember = null }
                }
            }
        ) {
            // Сумма: внесённая участником, иначе цена мероприятия.
            val total = member.paidAmount ?: event.price
            // The paid date is appended only when the member has one.
            Text(
                "${member.athleteName}: ${money(total)}" +
                    member.paidAt?.let { " от ${formatDate(it)}" }.orEmpty() +
                    " за «${event.title}». Взнос снова будет числиться неоплаченным; " +
                    "отметить его заново можно кнопкой «Оплатил».",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp
            )
        }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(
                    Modifier.padding(horizontal = PoolScreenPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The header line joins the dates, the price and any non-blank details.
                    val meta = listOfNotNull(
                        whenText(event),
                        money(event.price),
                        event.details?.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    ScreenHeader(event.title, meta, onBack)
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // startCover receives the event's current cover id before the edit dialog
                        // opens, so the dialog starts with the existing cover.
                        PoolOutlineButton("Заменить файл", modifier = Modifier.weight(1f)) { model.startCover(event.coverId); coverOpen = true }
                        // Opening the add dialog also asks AdminViewModel for all clients; until
                        // they arrive the dialog reports that the list has not loaded.
                        PoolOutlineButton("+ Добавить участника") { addOpen = true; admin.loadAllClients() }
                        PoolOutlineButton("Удалить") { deleteOpen = true }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            // The loading text shows only when no members are known yet, so a reload keeps the
            // existing roster on screen.
            if (state.rosterLoading && state.members.isEmpty()) {
                item {
                    Text("Загружаем…", Modifier.padding(PoolScreenPadding), color = Neutral700, fontSize = 14.sp)
                }
            } else if (state.members.isEmpty()) {
                item {
                    Text(
                        "На это мероприятие ещё никто не записан",
                        Modifier.fillMaxWidth().padding(PoolScreenPadding),
                        color = Neutral700, fontSize = 14.sp
                    )
                }
            } else {
                item {
                    Column(
                        Modifier.padding(horizontal = PoolScreenPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A member counts as paid when paidAt is set, the same test MemberRow
                        // uses.
                        val paidCount = state.members.count { it.paidAt != null }
                        SectionKicker("Участники · ${state.members.size} · оплатили $paidCount")
                        PoolField(
                            value = searchText, onValueChange = { searchText = it },
                            placeholder = "Поиск по фамилии"
                        )
                    }
                }
                // A query of only spaces trims to empty and counts as no search.
                val query = searchText.trim()
                val filtered = if (query.isEmpty()) state.members
                    else state.members.filter { it.athleteName.containsFolded(query) }
                // This message shows only during a search that matched nobody, not for an empty
                // roster, which is handled above.
                if (query.isNotEmpty() && filtered.isEmpty()) {
                    item {
                        Text(
                            "Никого не нашли",
                            Modifier.fillMaxWidth().padding(PoolScreenPadding),
                            color = Neutral700, fontSize = 14.sp
                        )
                    }
                }
                // Участники по группам; группа свёрнута, пока нет поиска, групп больше одной
                // и её не раскрыли вручную.
                val grouped = filtered.groupBy { it.groupName?.takeIf { n -> n.isNotBlank() } ?: "Без группы" }.toList()
                    .sortedBy { it.first }
                // Groups are sorted by name, so the "Без группы" bucket takes its place among the
                // others alphabetically.
                for ((groupName, groupMembers) in grouped) {
                    // For example, with three groups, no search and one name in openGroups, only
                    // that group shows its members; a single group or any search opens every
                    // group.
                    val isOpen = query.isNotEmpty() || grouped.size == 1 || groupName in openGroups
                    // The group name gives the header a stable key, so the header keeps its
                    // position when groups above it fold or unfold.
                    item(key = "event-group-$groupName") {
                        eventRosterGroup(
                            groupName, open = isOpen, count = groupMembers.size,
                            paidCount = groupMembers.count { it.paidAt != null },
                            showToggle = query.isEmpty() && grouped.size != 1,
                            onToggle = {
                                openGroups = if (groupName in openGroups) openGroups - groupName else openGroups + groupName
                            }
                        )
                    }
                    if (isOpen) {
                        // Member rows are keyed by member id and are emitted only for open groups.
                        items(groupMembers, key = { it.id }) { member ->
                            eventRosterMemberItem(
                                member, event, model, { unpayMember = it }, { removeMember = it }
                            )
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(PoolScreenPadding)) }
        }
        PoolToastHost(state.message, model::clearMessage)
    }
    // When state.viewing holds a file, the viewer is drawn over the roster and closeFile dismisses
    // it.
    state.viewing?.let { file -> FileViewer(file, model::closeFile) }
}

/** Формы оплаты мероприятия: код, название и что увидит родитель. */
private val EVENT_PAY_MODES = listOf(
    Triple("online", "Онлайн", "При записи родителю приходит QR на эту сумму, есть квитанции."),
    Triple("cash", "Наличными в бассейне", "Деньги приносят администратору, оплату отмечаете вы."),
    Triple("coach", "Наличными тренеру", "Деньги отдают тренеру, оплату отмечаете вы."),
    Triple(
        "phone", "Переводом по номеру телефона",
        "Семья переводит по номеру в указанный банк; в комментарии к переводу — за кого. Оплату отмечаете вы.",
    ),
)

/** Первая загрузка списка мероприятий. */
@Composable
private fun LoadingPlaceholder() {
    Loading()
}

/** Список не загрузился: ошибка с повтором. */
@Composable
private fun ListErrorItem(model: EventsViewModel, state: EventsState) {
    // The view model's error text is shown, and the retry button calls refresh.
    ErrorState("Мероприятия не загрузились", state.error, model::refresh)
}

/** Мероприятий ещё нет. */
@Composable
private fun EmptyPlaceholder() {
    EmptyState("Мероприятий пока нет", "Заведите первое — кнопка «+ Мероприятие» вверху.")
}

/** Строка списка; нажатие открывает мероприятие. */
@Composable
private fun EventItem(event: StaffEvent, model: EventsViewModel) {
    // The row passes its event to openEvent; once state.open becomes non-null, AdminEventsScreen
    // switches to the roster.
    EventRow(event, onOpen = { model.openEvent(event) })
}

/** Отступ под списком. */
@Composable
private fun ListFooter() {
    Spacer(Modifier.height(24.dp))
}

/** Заголовок группы состава: сводка и сворачивание, только когда [showToggle]. */
@Composable
private fun eventRosterGroup(
    name: String,
    open: Boolean,
    count: Int,
    paidCount: Int,
    showToggle: Boolean,
    onToggle: () -> Unit,
) {
    // Without showToggle the header has no subtitle and no click, which happens during a search or
    // with a single group.
    RosterGroupHeader(
        name,
        if (showToggle) "записано $count · оплатили $paidCount" else null,
        open,
        if (showToggle) onToggle else null,
    )
}

/**
 * Участник в составе: отметка оплаты сразу, снятие — через подтверждение [onUnpay], квитанции —
 * только при онлайн-оплате.
 */
@Composable
private fun eventRosterMemberItem(
    member: EventMember,
    event: StaffEvent,
    model: EventsViewModel,
    onUnpay: (EventMember) -> Unit,
    onDrop: (EventMember) -> Unit,
) {
    // Marking paid goes straight to setPaid, while unpaying is routed to the confirmation dialog.
    // Receipts are offered only when the event's modes include "online".
    MemberRow(
        member = member,
        price = event.price.orEmpty(),
        onPaid = { paid -> if (paid) model.setPaid(event.id, member, true) else onUnpay(member) },
        onReceipt = if (event.payModes.contains("online")) ({ model.receipts(event, member) }) else null,
        onDrop = { onDrop(member) },
    )
}
