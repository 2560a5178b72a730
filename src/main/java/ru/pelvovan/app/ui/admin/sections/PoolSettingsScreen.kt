/*
 * Shows a menu of pool settings pages and swaps in one full-screen page at a time, held in
 * saveable state so the open page survives recreation. Every page shares one
 * PoolSettingsViewModel: it reads the view model's state and calls its save, move, delete and
 * acknowledge methods. Each editing page builds an initial form from the loaded settings and keeps
 * a draft through rememberDraft, keyed on that loaded data. Comparing the draft with the initial
 * form decides both the save button's enabled state and the leave-without-saving question. A
 * SaveSpot records which save button was pressed, so the busy label and the save error appear only
 * under that button. Finished uploads and finished direction saves arrive as one-off values in
 * state, and the screen acknowledges each one after acting on it.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.PoolChecklistCategory
import ru.pelvovan.app.data.remote.PoolChecklistForm
import ru.pelvovan.app.data.remote.PoolDirection
import ru.pelvovan.app.data.remote.PoolDirectionRequest
import ru.pelvovan.app.data.remote.PoolInfoContent
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolPhone
import ru.pelvovan.app.data.remote.PoolRule
import ru.pelvovan.app.data.remote.PoolRulesForm
import ru.pelvovan.app.data.remote.PoolStageForm
import ru.pelvovan.app.data.remote.PoolTimelineForm
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.ui.admin.AdminViewModel

/**
 * «Настройки бассейна»: список страниц настроек; выбранная страница занимает весь экран.
 * Страницу можно открыть и извне — через запрос [PoolSettingsViewModel.openPage].
 */
@Composable
fun PoolSettingsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The factory runs only when no PoolSettingsViewModel exists yet for the current
    // ViewModelStoreOwner. Later compositions get the same instance back, built with the api the
    // pool had at that first call.
    val pool = LocalPool.current
    val vm: PoolSettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { PoolSettingsViewModel(pool.api) } },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen does not consume state
    // updates in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // A null page shows the menu. A non-null page takes the whole box instead of the menu.
    var page by rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    // Runs when the screen first enters composition, and again only if it leaves composition and
    // comes back.
    LaunchedEffect(Unit) { vm.load() }
    // Запрошенная страница открывается, запрос сбрасывается.
    LaunchedEffect(state.wanted) {
        // The effect reruns only when wanted changes. Clearing the request through pageOpened lets
        // a later request for the same page fire again.
        state.wanted?.let { page = it; vm.pageOpened() }
    }
    // Closing a page returns to the menu. Only the menu's own back action leaves the screen.
    val close: () -> Unit = { page = null }
    Box(Modifier.fillMaxSize()) {
        // Every page gets close as its back action. The announcements page receives no state or
        // view model from here.
        when (page) {
            null -> SettingsMenu(state, vm, onBack) { page = it }
            SettingsPage.Info -> InfoPage(state, vm, close)
            SettingsPage.Timeline -> TimelinePage(state, vm, close)
            SettingsPage.Checklist -> ChecklistPage(state, vm, close)
            SettingsPage.Rules -> RulesPage(state, vm, close)
            SettingsPage.Directions -> DirectionsPage(state, vm, close)
            SettingsPage.Prices -> PoolPricesPage(state, vm, close)
            SettingsPage.Coaches -> PoolCoachesPage(state, vm, close)
            SettingsPage.Closures -> PoolClosuresPage(state, vm, close)
            SettingsPage.Announcements -> PoolAnnouncementsPage(close)
        }
        // The toast host is placed after the page inside the Box, so it draws on top of whichever
        // page is shown.
        PoolToastHost(state.message, vm::clearMessage)
    }
}

/** Список страниц настроек; пока настройки грузятся — крутилка, не загрузились — ошибка. */
@Composable
private fun SettingsMenu(
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onBack: () -> Unit,
    onOpen: (SettingsPage) -> Unit,
) {
    // Back from the menu leaves the settings screen entirely.
    PoolBackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Настройки бассейна", "что видят клиенты на сайте и в кабинете", onBack)
        }
        val failed = state.failed
        // The error is shown only while nothing has loaded. Once loaded is set, a later value in
        // failed does not replace the menu.
        when {
            state.loaded == null && failed != null -> ErrorState("Настройки не загрузились", failed, vm::load)
            // The fixed 160dp box gives the spinner room inside a scrolling column, which has no
            // height of its own to fill.
            state.loaded == null -> Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }
            else -> SettingsPage.entries.forEach { p ->
                Column(Modifier.fillMaxWidth().poolBlock(onClick = { onOpen(p) })) {
                    Text(p.title, color = Ink, style = MaterialTheme.typography.titleSmall)
                    // На анкетах тренеров — сколько ждут решения.
                    val pending = state.loaded?.pendingProfiles ?: 0
                    // Only the coaches entry shows the count, and only when at least one profile
                    // is waiting; zero shows nothing.
                    if (p == SettingsPage.Coaches && pending > 0) {
                        Text("ждут решения: $pending", color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Страница настроек: шапка, прокручиваемое содержимое и вопрос перед уходом, если правки не
 * сохранены ([dirty]). [padded] — отступы по краям для содержимого.
 */
@Composable
internal fun SettingsPageColumn(
    title: String,
    subtitle: String?,
    dirty: Boolean,
    onBack: () -> Unit,
    padded: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This is plain remember, so an open question is dropped, not restored, when the activity is
    // recreated.
    var asking by remember { mutableStateOf(false) }
    // The header arrow and system back both use leave, so both ask first when dirty. With no
    // unsaved edits they close straight away.
    val leave: () -> Unit = { if (dirty) asking = true else onBack() }
    PoolBackHandler(onBack = leave)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) { ScreenHeader(title, subtitle, leave) }
        // When padded is false, content runs edge to edge and must add its own side padding.
        Column(if (padded) Modifier.padding(horizontal = PoolScreenPadding) else Modifier, content = content)
        Spacer(Modifier.height(24.dp))
    }
    if (asking) {
        // Both buttons clear asking first. Only "Выйти" then calls onBack, which drops the draft
        // by closing the page.
        PoolDialog(
            title = "Выйти без сохранения?",
            onDismiss = { asking = false },
            actions = {
                PoolButton("Остаться", { asking = false }, PoolButtonVariant.Secondary)
                PoolButton("Выйти", { asking = false; onBack() }, destructive = true)
            },
        ) {
            Text(
                text = "Правки на этой странице пропадут — на сервер они не ушли.",
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

/** Пояснение под полями страницы. */
@Composable
internal fun SettingsNote(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(vertical = 4.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
}

/** Ошибка страницы; без текста ничего не показывает. */
@Composable
internal fun SettingsError(text: String?) {
    // Both null and blank or whitespace-only text hide the line.
    if (text.isNullOrBlank()) return
    Text(text, Modifier.padding(vertical = 6.dp), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
}

/** Какая кнопка сохранения нажата последней; свой [SaveSpot] на страницу. */
@Composable
internal fun rememberSaveSpot(): SaveSpot {
    // The pressed block name is plain remember, not saveable, so after recreation no button is
    // marked as pressed.
    val pressed = remember { mutableStateOf<String?>(null) }
    // Keyed on the same pressed instance, so one SaveSpot is kept for as long as the page stays in
    // composition.
    return remember(pressed) { SaveSpot(pressed) }
}

/**
 * Кнопка сохранения блока [block]: «сохраняем» показывает только та кнопка, которую нажали.
 * [caption] — почему сохранить нельзя.
 */
@Composable
internal fun BlockSaveButton(
    spot: SaveSpot,
    block: String,
    state: PoolSettingsState,
    canSave: Boolean,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Сохранить",
    busyLabel: String = "Сохраняем…",
    caption: String? = null,
    fullWidth: Boolean = false,
) {
    Column(modifier) {
        PoolButton(
            text = if (state.saving && spot.at(block)) busyLabel else label,
            onClick = { spot.press(block); onSave() },
            enabled = canSave && !state.saving,
            fullWidth = fullWidth,
        )
        // The caption is shown regardless of canSave; callers pass null when there is nothing to
        // explain.
        caption?.let { SettingsNote(it) }
    }
}

/** Ошибка сохранения — под той кнопкой, которую нажали. */
@Composable
internal fun BlockSaveError(spot: SaveSpot, block: String, state: PoolSettingsState) {
    // saveError belongs to the state as a whole; the spot check is what limits it to the button
    // that was pressed.
    if (spot.at(block)) SettingsError(state.saveError)
}

/**
 * Черновик формы, переживающий пересоздание экрана: хранится строкой JSON. [keys] — при их
 * смене черновик начинается заново из [init].
 */
@Composable
internal fun <T> rememberDraft(serializer: KSerializer<T>, vararg keys: Any?, init: () -> T): MutableState<T> =
    rememberSaveable(
        *keys,
        stateSaver = Saver<T, String>(
            save = { Json.encodeToString(serializer, it) },
            restore = { Json.decodeFromString(serializer, it) },
        ),
    ) { mutableStateOf(init()) }

/** Слот загрузок одной формы: загрузки других форм сюда не попадают. */
@Composable
internal fun rememberUploadForm(): String = rememberSaveable { "form-" + UUID.randomUUID() }

/**
 * Забирает законченную загрузку в слот [slot] или вложенный в него: отдаёт слот и id файла в
 * [onUpload] и сообщает модели, что результат забран.
 */
@Composable
internal fun TakeUploads(
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    slot: String,
    onUpload: (String, String) -> Unit,
) {
    // The effect is keyed on the upload value, so each new finished upload is checked once per
    // TakeUploads in composition.
    val upload = state.uploaded
    LaunchedEffect(upload) {
        // Matches the slot itself or any path under it. For slot "form-a", "form-a/photo" matches
        // but "form-ab" does not, thanks to the trailing slash.
        if (upload != null && (upload.slot == slot || upload.slot.startsWith("$slot/"))) {
            // The callback receives the full matched slot, so a form with nested slots can tell
            // which field the file belongs to.
            onUpload(upload.slot, upload.id)
            // Acknowledges the upload only after onUpload has used it. Uploads for other slots are
            // left in state for their own owners.
            vm.uploadTaken(upload.request)
        }
    }
}

/** Фото анкеты: превью, загрузка и удаление. */
@Composable
internal fun SettingsPhotoBlock(
    photoAttachmentId: String?,
    state: PoolSettingsState,
    enabled: Boolean,
    photoHint: String,
    onPick: (PickedFile) -> Unit,
    onClear: () -> Unit,
    uploading: Boolean,
) {
    // A cancelled pick arrives as null and is ignored.
    val picker = rememberFilePicker { picked -> if (picked != null) onPick(picked) }
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thumbnail is looked up by attachment id in state.thumbs; a missing entry falls
        // through to the text placeholder.
        val thumb = photoAttachmentId?.let { state.thumbs[it] }
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(PoolCornerSmall)).background(Neutral100),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: an upload in progress shows the spinner even when an older thumbnail
            // exists.
            when {
                uploading -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                thumb != null -> Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else -> Text(
                    if (photoAttachmentId == null) "нет фото" else "фото",
                    color = Neutral700, fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(photoHint, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled during an upload, so the photo cannot be replaced or
                // cleared mid-upload.
                PoolButton(
                    if (photoAttachmentId == null) "Загрузить фото" else "Заменить фото", picker,
                    PoolButtonVariant.Secondary, enabled = enabled && !uploading, compact = true,
                )
                if (photoAttachmentId != null) {
                    PoolButton("Убрать", onClear, PoolButtonVariant.Ghost, enabled = enabled && !uploading, compact = true)
                }
            }
        }
    }
}

/** Черновик цен одного учебного года: суммы строками, как их вводят. */
@Serializable
internal data class PriceForm(
    val first: String = "",
    val other: String = "",
    val single: String = "",
    val singleAdult: String = "",
    val personal: String = "",
)

/** Сумма для поля: целая — без дробной части, пустая — пустая строка. */
internal fun numText(value: Double?): String = when {
    value == null -> ""
    /**
     * Whole values drop the fraction: 25.0 gives "25" and 25.5 gives "25.5". Null gives an empty
     * field.
     */
    value % 1.0 == 0.0 -> value.toLong().toString()
    else -> value.toString()
}

/** Число из поля: пробелы не считаются, запятая — десятичный знак; не число — null. */
internal fun numIn(text: String): Double? = text.replace(" ", "").replace(',', '.').toDoubleOrNull()

// ── Страницы «О бассейне», «Как проходят тренировки», «Что взять с собой», «Правила» ──

/** Форма «О бассейне» из загруженных настроек. */
private fun PoolInfoContent.toForm() = PoolInfoForm(
    address = address, mapUrl = mapUrl, phones = phones, schedule = schedule,
    officeSchedule = officeSchedule, scheduleNote = scheduleNote, lengthM = numText(lengthM),
    lanes = numText(lanes), freeSwimPerLane = numText(freeSwimPerLane), depthFromM = numText(depthFromM),
    depthToM = numText(depthToM), about = about, media = media.map { it.id }, vkUrl = vkUrl, okUrl = okUrl,
)

/**
 * Edits the address, phones, pool dimensions, texts and media as one draft with one save, and
 * water temperature as a separate value with its own save button.
 */
@Composable
private fun InfoPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Nothing is drawn until settings have loaded; the menu only offers pages after that.
    val loaded = state.loaded ?: return
    // Rebuilt on every composition from loaded.info. The draft is compared with it structurally,
    // so typing a field back to its loaded value clears the dirty flag again.
    val initial = loaded.info.toForm()
    // When loaded.info changes to an unequal value, the draft restarts from the new initial form,
    // dropping unsaved edits.
    var form by rememberDraft(PoolInfoForm.serializer(), loaded.info) { initial }
    // Water is kept apart from form, so its edits neither count as dirty nor go out with saveInfo.
    var water by rememberSaveable(loaded.water) { mutableStateOf(numText(loaded.water?.tempC)) }
    val spot = rememberSaveSpot()
    SettingsPageColumn(SettingsPage.Info.title, "адрес, телефоны, о бассейне", form != initial, onClose) {
        PoolField(form.address, { form = form.copy(address = it) }, label = "Адрес")
        PoolField(form.mapUrl, { form = form.copy(mapUrl = it) }, label = "Ссылка на карту")
        SectionKicker("Телефоны")
        // Edits address a phone by list index. The p captured here is the row as it was when this
        // composition ran.
        form.phones.forEachIndexed { i, p ->
            PoolField(p.title, { v -> form = form.copy(phones = form.phones.replaced(i, p.copy(title = v))) }, label = "Чей телефон")
            PoolField(
                p.phone, { v -> form = form.copy(phones = form.phones.replaced(i, p.copy(phone = v))) },
                label = "Номер", keyboardType = KeyboardType.Phone,
            )
            // Removal is by index, so the rows below shift up and take over the removed row's
            // index.
            PoolButton("Убрать телефон", { form = form.copy(phones = form.phones.filterIndexed { j, _ -> j != i }) },
                PoolButtonVariant.Ghost, compact = true)
        }
        PoolButton("+ телефон", { form = form.copy(phones = form.phones + PoolPhone()) }, PoolButtonVariant.Ghost, compact = true)
        SectionKicker("Чаша")
        PoolField(form.lengthM, { form = form.copy(lengthM = it) }, label = "Длина, м", keyboardType = KeyboardType.Decimal)
        PoolField(form.lanes, { form = form.copy(lanes = it) }, label = "Дорожек", keyboardType = KeyboardType.Number)
        PoolField(
            form.freeSwimPerLane, { form = form.copy(freeSwimPerLane = it) },
            label = "Мест на дорожке в свободном плавании", keyboardType = KeyboardType.Number,
        )
        PoolField(form.depthFromM, { form = form.copy(depthFromM = it) }, label = "Глубина от, м", keyboardType = KeyboardType.Decimal)
        PoolField(form.depthToM, { form = form.copy(depthToM = it) }, label = "Глубина до, м", keyboardType = KeyboardType.Decimal)
        PoolField(form.scheduleNote, { form = form.copy(scheduleNote = it) }, label = "О часах работы", singleLine = false, minLines = 2)
        PoolField(form.about, { form = form.copy(about = it) }, label = "О бассейне", singleLine = false, minLines = 3)
        PoolField(form.vkUrl, { form = form.copy(vkUrl = it) }, label = "ВКонтакте")
        PoolField(form.okUrl, { form = form.copy(okUrl = it) }, label = "Одноклассники")
        SectionKicker("Фото и видео")
        // Media editing is turned off while any save on the page runs.
        SettingsMediaBlock(form.media, state, vm, !state.saving) { form = form.copy(media = it) }
        // Enabled only when the draft differs from the loaded form; the empty lambda ignores the
        // save result.
        BlockSaveButton(spot, "info", state, form != initial, { vm.saveInfo(form) {} }, Modifier.padding(top = 12.dp))
        BlockSaveError(spot, "info", state)
        SectionKicker("Температура воды")
        // Input is cut to 5 characters: "26.555" becomes "26.55".
        PoolField(water, { water = it.take(5) }, label = "Градусов", keyboardType = KeyboardType.Decimal)
        BlockSaveButton(
            spot, "water", state, water.isNotBlank() && water != numText(loaded.water?.tempC), { vm.saveWater(water.trim()) },
            Modifier.padding(top = 8.dp),
        )
        BlockSaveError(spot, "water", state)
    }
}

/**
 * Edits the session timeline: total and preschool minutes, a list of stages, a note and media, all
 * saved together.
 */
@Composable
private fun TimelinePage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val loaded = state.loaded ?: return
    val t = loaded.timeline
    // Minutes are shown as text through numText, so whole numbers appear without ".0" and the
    // draft compares equal to what was loaded.
    val initial = PoolTimelineForm(
        stages = t.stages.map { PoolStageForm(it.title, numText(it.minutes), it.text) },
        totalMinutes = numText(t.totalMinutes), preschoolMinutes = numText(t.preschoolMinutes),
        note = t.note, media = t.media.map { it.id },
    )
    // Keyed on the loaded timeline, so a different timeline from the server resets the draft.
    var form by rememberDraft(PoolTimelineForm.serializer(), t) { initial }
    val spot = rememberSaveSpot()
    SettingsPageColumn(SettingsPage.Timeline.title, "этапы тренировки", form != initial, onClose) {
        PoolField(form.totalMinutes, { form = form.copy(totalMinutes = it) }, label = "Вся тренировка, мин", keyboardType = KeyboardType.Number)
        PoolField(
            form.preschoolMinutes, { form = form.copy(preschoolMinutes = it) },
            label = "У дошкольников, мин", keyboardType = KeyboardType.Number,
        )
        // Stage headings are numbered from 1 by position, so removing a stage renumbers the ones
        // after it.
        form.stages.forEachIndexed { i, s ->
            SectionKicker("Этап ${i + 1}")
            PoolField(s.title, { v -> form = form.copy(stages = form.stages.replaced(i, s.copy(title = v))) }, label = "Название")
            PoolField(
                s.minutes, { v -> form = form.copy(stages = form.stages.replaced(i, s.copy(minutes = v))) },
                label = "Минут", keyboardType = KeyboardType.Number,
            )
            PoolField(
                s.text, { v -> form = form.copy(stages = form.stages.replaced(i, s.copy(text = v))) },
                label = "Что происходит", singleLine = false, minLines = 2,
            )
            PoolButton("Убрать этап", { form = form.copy(stages = form.stages.filterIndexed { j, _ -> j != i }) },
                PoolButtonVariant.Ghost, compact = true)
        }
        // New stages start from PoolStageForm defaults and go to the end of the list.
        PoolButton("+ этап", { form = form.copy(stages = form.stages + PoolStageForm()) }, PoolButtonVariant.Ghost, compact = true)
        PoolField(form.note, { form = form.copy(note = it) }, label = "Примечание", singleLine = false, minLines = 2)
        SectionKicker("Фото и видео")
        SettingsMediaBlock(form.media, state, vm, !state.saving) { form = form.copy(media = it) }
        BlockSaveButton(spot, "timeline", state, form != initial, { vm.saveTimeline(form) {} }, Modifier.padding(top = 12.dp))
        BlockSaveError(spot, "timeline", state)
    }
}

/**
 * Edits the checklist categories and their items plus media. Items are typed one per line and
 * converted back to a list only when saving.
 */
@Composable
private fun ChecklistPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val loaded = state.loaded ?: return
    val c = loaded.checklist
    // Пункты категории правятся одним полем, по строке на пункт.
    val initial = ChecklistForm(
        categories = c.categories.map { ChecklistCategoryForm(it.title, it.items.joinToString("\n")) },
        media = c.media.map { it.id },
    )
    // Keyed on the loaded checklist; the dirty check compares the text form, not the parsed item
    // lists.
    var form by rememberDraft(ChecklistForm.serializer(), c) { initial }
    val spot = rememberSaveSpot()
    SettingsPageColumn(SettingsPage.Checklist.title, "по строке на пункт", form != initial, onClose) {
        // Each category is edited through its index in form.categories.
        form.categories.forEachIndexed { i, cat ->
            PoolField(
                cat.title, { v -> form = form.copy(categories = form.categories.replaced(i, cat.copy(title = v))) },
                label = "Категория",
            )
            PoolField(
                cat.items, { v -> form = form.copy(categories = form.categories.replaced(i, cat.copy(items = v))) },
                label = "Что взять", singleLine = false, minLines = 3,
            )
            PoolButton("Убрать категорию", { form = form.copy(categories = form.categories.filterIndexed { j, _ -> j != i }) },
                PoolButtonVariant.Ghost, compact = true)
        }
        PoolButton("+ категория", { form = form.copy(categories = form.categories + ChecklistCategoryForm()) },
            PoolButtonVariant.Ghost, compact = true)
        SectionKicker("Фото и видео")
        SettingsMediaBlock(form.media, state, vm, !state.saving) { form = form.copy(media = it) }
        BlockSaveButton(
            spot, "checklist", state, form != initial,
            {
                // On save, titles are trimmed and items are split into lines, each trimmed, with
                // empty lines dropped. " towel\n\n cap " becomes ["towel", "cap"].
                vm.saveChecklist(
                    PoolChecklistForm(
                        form.categories.map { cat ->
                            PoolChecklistCategory(cat.title.trim(), cat.items.lines().map { it.trim() }.filter { it.isNotEmpty() })
                        },
                        form.media,
                    ),
                ) {}
            },
            Modifier.padding(top = 12.dp),
        )
        BlockSaveError(spot, "checklist", state)
    }
}

/**
 * Edits the list of rules, each with a title and text, plus media, saved as one PoolRulesForm.
 */
@Composable
private fun RulesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    val loaded = state.loaded ?: return
    val r = loaded.rules
    // Rules are used as loaded, so the form holds the same rule objects until one is edited
    // through copy.
    val initial = PoolRulesForm(r.items, r.media.map { it.id })
    var form by rememberDraft(PoolRulesForm.serializer(), r) { initial }
    val spot = rememberSaveSpot()
    SettingsPageColumn(SettingsPage.Rules.title, "видны на сайте", form != initial, onClose) {
        // Headings number rules from 1 by position; edits and removals go by index.
        form.items.forEachIndexed { i, rule ->
            SectionKicker("Правило ${i + 1}")
            PoolField(rule.title, { v -> form = form.copy(items = form.items.replaced(i, rule.copy(title = v))) }, label = "Заголовок")
            PoolField(
                rule.text, { v -> form = form.copy(items = form.items.replaced(i, rule.copy(text = v))) },
                label = "Текст", singleLine = false, minLines = 2,
            )
            PoolButton("Убрать правило", { form = form.copy(items = form.items.filterIndexed { j, _ -> j != i }) },
                PoolButtonVariant.Ghost, compact = true)
        }
        // A new rule starts from PoolRule defaults at the end of the list.
        PoolButton("+ правило", { form = form.copy(items = form.items + PoolRule()) }, PoolButtonVariant.Ghost, compact = true)
        SectionKicker("Фото и видео")
        SettingsMediaBlock(form.media, state, vm, !state.saving) { form = form.copy(media = it) }
        BlockSaveButton(spot, "rules", state, form != initial, { vm.saveRules(form) {} }, Modifier.padding(top = 12.dp))
        BlockSaveError(spot, "rules", state)
    }
}

// ── Направления ──────────────────────────────────────────────────────

@Serializable
private data class DirectionForm(
    val title: String = "",
    val description: String = "",
    val media: List<String> = emptyList(),
    // Новое направление по умолчанию видимое.
    val active: Boolean = true,
    val linkTitle: String = "",
    val linkUrl: String = "",
)

/**
 * Missing description and link fields become empty strings, so the form and its comparisons never
 * deal with null.
 */
private fun PoolDirection.toForm() = DirectionForm(
    title, description.orEmpty(), media.map { it.id }, active, linkTitle.orEmpty(), linkUrl.orEmpty(),
)

/** Направления: список с порядком; выбранное или новое правится на отдельной странице. */
@Composable
private fun DirectionsPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Unlike the other pages, this one draws before settings load, showing an empty list until
    // they arrive.
    val directions = state.loaded?.directions.orEmpty()
    // "" — новое направление, null — список.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // Сохранение закончилось: новое направление открывается как обычное, удалённое — закрывается.
    val done = state.directionDone
    // Keyed on the done value, so each finished save or delete is handled once.
    LaunchedEffect(done) {
        if (done != null) {
            // If an editor is open and the result names a direction, that direction is opened. A
            // saved new direction ("" before) thus continues as an existing one. A result without
            // one, or any result while the list is shown, leads back to the list.
            editing = if (done.to != null && editing != null) done.to else null
            // The result is acknowledged after editing has been updated from it.
            vm.directionDoneTaken(done)
        }
    }
    val id = editing
    if (id != null) {
        // An id with no match, "" included, gives a null direction and so a blank new-direction
        // editor.
        DirectionEditor(directions.firstOrNull { it.id == id }, state, vm) { editing = null }
        // Returns so the list is not also drawn under the editor.
        return
    }
    // The list holds no draft, so leaving it never asks for confirmation.
    SettingsPageColumn(SettingsPage.Directions.title, "чему учат в бассейне", false, onClose) {
        directions.forEachIndexed { i, d ->
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(d.title, color = Ink, style = MaterialTheme.typography.titleSmall)
                if (!d.active) Text("скрыто на сайте", color = Neutral700, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PoolButton("Изменить", { editing = d.id }, PoolButtonVariant.Secondary, compact = true)
                    // Up is hidden for the first entry and down for the last; the step is -1 or
                    // +1.
                    if (i > 0) PoolButton("Выше", { vm.moveDirection(d.id, -1) }, PoolButtonVariant.Ghost, compact = true)
                    if (i < directions.lastIndex) {
                        PoolButton("Ниже", { vm.moveDirection(d.id, 1) }, PoolButtonVariant.Ghost, compact = true)
                    }
                }
            }
        }
        // The empty note sits above the add button, so adding a direction stays possible.
        if (directions.isEmpty()) SettingsNote("Направлений пока нет.")
        // "" marks a new direction for the editor lookup above.
        PoolButton("+ направление", { editing = "" }, PoolButtonVariant.Secondary, modifier = Modifier.padding(top = 12.dp))
    }
}

/**
 * Edits one direction, or a new one when direction is null, and can delete an existing direction
 * after confirmation.
 */
@Composable
private fun DirectionEditor(
    direction: PoolDirection?,
    state: PoolSettingsState,
    vm: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    // A new direction starts from DirectionForm defaults, which make it visible on the site.
    val initial = direction?.toForm() ?: DirectionForm()
    // Keyed on the id. When a saved new direction reopens under its real id, the draft restarts
    // from the saved data and is no longer dirty.
    var form by rememberDraft(DirectionForm.serializer(), direction?.id) { initial }
    // The delete confirmation uses plain remember and is not restored after recreation.
    var deleting by remember { mutableStateOf(false) }
    val spot = rememberSaveSpot()
    // The header shows the saved title, not the one being typed.
    SettingsPageColumn(direction?.title ?: "Новое направление", null, form != initial, onClose) {
        PoolField(form.title, { form = form.copy(title = it) }, label = "Название")
        PoolField(form.description, { form = form.copy(description = it) }, label = "Описание", singleLine = false, minLines = 3)
        PoolField(form.linkTitle, { form = form.copy(linkTitle = it) }, label = "Текст кнопки")
        PoolField(form.linkUrl, { form = form.copy(linkUrl = it) }, label = "Ссылка кнопки")
        PoolConsentCheck(
            checked = form.active, title = "Показывать на сайте", subtitle = "Скрытое направление видно только здесь.",
            onToggle = { form = form.copy(active = it) }, legalLinks = false,
        )
        SectionKicker("Фото и видео")
        SettingsMediaBlock(form.media, state, vm, !state.saving) { form = form.copy(media = it) }
        // Saving needs a non-blank title as well as a change from the loaded form.
        BlockSaveButton(
            spot, "direction", state, form.title.isNotBlank() && form != initial,
            {
                // Passes null as the id for a new direction; text fields are trimmed, and empty
                // ones go as empty strings.
                vm.saveDirection(
                    direction?.id,
                    PoolDirectionRequest(
                        form.title.trim(), form.description.trim(), form.media, form.active,
                        form.linkTitle.trim(), form.linkUrl.trim(),
                    ),
                )
            },
            Modifier.padding(top = 12.dp),
        )
        BlockSaveError(spot, "direction", state)
        // Only an existing direction can be deleted.
        if (direction != null) {
            PoolButton(
                "Удалить направление", { deleting = true }, PoolButtonVariant.Ghost, destructive = true,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
    // Checking direction again lets the dialog use direction.id and direction.title as non-null.
    if (deleting && direction != null) {
        PoolDialog(
            title = "Удалить направление?",
            onDismiss = { deleting = false },
            actions = {
                PoolButton("Отмена", { deleting = false }, PoolButtonVariant.Secondary)
                PoolButton("Удалить", { deleting = false; vm.deleteDirection(direction.id) }, destructive = true)
            },
        ) {
            Text("«${direction.title}» пропадёт с сайта вместе с фото.", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

/** Копия списка с заменой элемента [index]. */
private fun <T> List<T>.replaced(index: Int, item: T): List<T> = toMutableList().also { it[index] = item }
