/*
 * Renders the admin's coaches settings page. It shows a loading or error screen until
 * `state.coaches` arrives, then either the coach list or, once a row is picked, that coach's
 * profile editor. The editor keeps a draft of `CoachProfileData` and detects changes by comparing
 * `cleaned` copies of the draft and the starting data. Depending on the row, it approves a
 * submitted draft (optionally with edits), returns the draft with a reason, or saves a profile on
 * the coach's behalf. Each action goes through `PoolSettingsViewModel`, and while `state.saving`
 * or `state.uploading` is set most inputs and buttons are disabled. The personal-training link and
 * the messenger profile link are saved separately through `saveCoachPersonal`, outside the draft.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.CoachPersonal
import ru.pelvovan.app.data.remote.CoachPersonalRequest
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachRow
import ru.pelvovan.app.data.remote.filledEducation
import ru.pelvovan.app.data.remote.shownText
import ru.pelvovan.app.ui.coach.CoachEducationFields
import ru.pelvovan.app.ui.coach.SpecializationChips

/**
 * Length caps on the editor fields are applied with `take()` in each `onValueChange`, so longer
 * input is cut off rather than rejected.
 */
private const val MOTTO_MAX = 300

private const val NAME_MAX = 160

/**
 * Minimum trimmed length of the return reason; for example "ок " trims to 2 characters, which is
 * under 3, so the "Вернуть" button stays disabled.
 */
private const val NOTE_MIN = 3

private const val TITLE_MAX = 120

/** Специализации на случай, если сервер не прислал своих. */
private val FALLBACK_SPECIALIZATIONS =
    linkedMapOf(
        "classic" to "Классическое плавание",
        "fins" to "Плавание в ластах",
        "sync" to "Синхронное плавание",
        "preschool" to "Дошкольники",
    )

/**
 * The page has three mutually exclusive outcomes: a header with an error or loader while coaches
 * are null, the editor for the selected coach, or the scrollable list; the first two end with an
 * early return.
 */
@Composable
fun PoolCoachesPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // Keyed on `Unit`, so the list is requested once each time the page enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadCoaches() }

    // Only the user id is saved, not the row, so after a reload the editor is rebuilt from the
    // fresh row with that id.
    var selectedUserId by rememberSaveable { mutableStateOf<String?>(null) }
    val coaches = state.coaches
    // Null means the list has not arrived yet; `coachesFailed` then decides between the error
    // screen with a retry and the loader.
    if (coaches == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(SettingsPage.Coaches.title, onBack = onClose)
            val failed = state.coachesFailed
            if (failed != null) {
                ErrorState("Список не загрузился", failed, vm::loadCoaches)
            } else {
                Loading()
            }
        }
        return
    }

    // An empty specialization map from the server is replaced by the built-in fallback labels.
    val specializations = coaches.specializations.ifEmpty { FALLBACK_SPECIALIZATIONS }
    // If the selected id is no longer among the items, nothing matches, the id stays stored and
    // the list is shown instead.
    coaches.items.firstOrNull { it.userId == selectedUserId }?.let { row ->
        CoachProfileEditor(row, specializations, state, vm) { selectedUserId = null }
        return
    }

    // Counts rows with a submitted draft; two such rows give the subtitle "ждут решения: 2", and
    // zero gives the neutral subtitle.
    val pending = coaches.items.count { it.pending != null }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                SettingsPage.Coaches.title,
                subtitle = if (pending > 0) "ждут решения: $pending" else "что о тренерах увидят родители",
                onBack = onClose,
            )
            SettingsNote(
                "Тренер заполняет анкету в приложении и присылает сюда. Родители увидят её, когда вы одобрите. Можно и заполнить за тренера — тогда анкета сразу действующая.",
            )
            Spacer(Modifier.height(6.dp))
        }
        // With no items, only the empty state is drawn, because the `forEach` below then adds
        // nothing.
        if (coaches.items.isEmpty()) {
            EmptyState("Тренеров нет", "Тренеров заводит владелец — они появятся здесь сами.")
        }
        coaches.items.forEach { coach -> CoachRow(coach) { selectedUserId = coach.userId } }
        // Leaves space below the last row inside the scrolling column.
        Spacer(Modifier.height(96.dp))
    }
}

@Composable
private fun CoachRow(row: PoolCoachRow, onClick: () -> Unit) {
    // The whole block is the click target that opens this coach in the editor.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onClick)) {
        Text(
            text = row.name,
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // A null or blank phone produces no phone line at all.
        row.phone?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = formatPhone(it),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            val pendingRow = row.pending
            // A pending draft takes priority over an active profile, so a coach with both is
            // tagged "ждёт решения" rather than "действует".
            when {
                pendingRow != null -> {
                    Tag("ждёт решения", RowStatus.Crit)
                    pendingRow.createdAt?.let {
                        Text(
                            text = "  прислана ${formatDate(it)}",
                            color = Neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
                row.profile != null -> {
                    Tag("действует", RowStatus.Ok)
                    row.profileUpdatedAt?.let {
                        Text(
                            text = "  с ${formatDate(it)}",
                            color = Neutral700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
                else -> Tag("анкеты нет", RowStatus.Info)
            }
        }
        // The personal-training line appears only when the flag is on; without a URL the tag
        // switches to the critical status and says the link is missing.
        if (row.personal.enabled) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                val linked = row.personal.url != null
                Tag(
                    text = if (linked) "персональные" else "персональные — нет ссылки",
                    status = if (linked) RowStatus.Ok else RowStatus.Crit,
                )
                // The "who marked it" text is optional and is omitted when `personalWhoText`
                // returns null.
                personalWhoText(row.personal)?.let {
                    Text("  $it", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

/** Кто и когда отметил персональные тренировки; null, если они выключены или отметивший неизвестен. */
private fun personalWhoText(p: CoachPersonal): String? {
    // Disabled personal training never gets a caption, whatever the other fields hold.
    if (!p.enabled) return null
    // Produces a leading space plus the formatted date, or an empty string when `enabledAt` is
    // null, so the sentence reads correctly either way.
    val at = p.enabledAt?.let { " ${formatDate(it)}" }.orEmpty()
    return when {
        // The coach's own mark is checked before a named admin; when it is set, `enabledByName` is
        // ignored even if present.
        p.enabledBySelf -> "отметил сам тренер$at"
        p.enabledByName != null -> "отметил(а) ${p.enabledByName}$at"
        else -> null
    }
}

/** Отметка «ведёт персональные тренировки» и ссылка на запись к тренеру. */
@Composable
private fun CoachPersonalBlock(row: PoolCoachRow, state: PoolSettingsState, model: PoolSettingsViewModel) {
    val personal = row.personal
    // Keyed by user and stored URL, so after a successful save returns a new `personal.url` the
    // field resets to it, and switching coaches never carries text over.
    var url by rememberSaveable(row.userId, personal.url) { mutableStateOf(personal.url.orEmpty()) }

    SectionKicker("Персональные тренировки")
    // Each toggle sends only `enabled`, leaving the stored URL as it is; taps during an ongoing
    // save are ignored.
    PoolConsentCheck(
        checked = personal.enabled,
        title = "Ведёт персональные тренировки",
        subtitle = "Под фото тренера на сайте — кнопка «Записаться на персональную тренировку», если вставлена ссылка на запись. Действует сразу, без согласования.",
        onToggle = { checked ->
            if (!state.saving) model.saveCoachPersonal(row.userId, CoachPersonalRequest(enabled = checked))
        },
        legalLinks = false,
    )
    // When the flag is off, the caption, URL field and hint are not drawn, although the remembered
    // field text stays in state.
    if (!personal.enabled) return
    personalWhoText(personal)?.let {
        Text(
            text = it.replaceFirstChar { ch -> ch.uppercase() },
            modifier = Modifier.padding(bottom = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }

    PoolField(
        value = url,
        onValueChange = { url = it.take(2000) },
        label = "Ссылка на запись",
        placeholder = "https://…",
        enabled = !state.saving,
    )
    // Enabled only when the trimmed text differs from the stored URL; with no stored URL, a field
    // holding only spaces trims to "" and keeps the button disabled.
    PoolButton(
        text = "Сохранить ссылку",
        onClick = { model.saveCoachPersonal(row.userId, CoachPersonalRequest(url = url.trim())) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving && url.trim() != personal.url.orEmpty(),
        compact = true,
        modifier = Modifier.padding(top = 8.dp),
    )
    // The hint follows the stored URL, not the unsaved field text, so it changes only after a save
    // comes back.
    Text(
        text = if (personal.url != null) {
            "Кнопка на сайте ведёт по этой ссылке."
        } else {
            "Без ссылки на запись кнопки на сайте нет."
        },
        modifier = Modifier.padding(top = 6.dp),
        color = if (personal.url != null) Neutral700 else Magenta700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/** Ссылка на профиль тренера в MAX. */
@Composable
private fun CoachMaxBlock(row: PoolCoachRow, state: PoolSettingsState, model: PoolSettingsViewModel) {
    // Works like `CoachPersonalBlock`'s link field but against `maxUrl`, and is shown regardless
    // of the personal-training flag.
    val stored = row.personal.maxUrl
    // Keyed by user and stored value, so a saved value from the server replaces the field text.
    var url by rememberSaveable(row.userId, stored) { mutableStateOf(stored.orEmpty()) }
    SectionKicker("Профиль в MAX")
    PoolField(
        value = url,
        onValueChange = { url = it.take(2000) },
        label = "Ссылка на профиль в MAX",
        placeholder = "https://max.ru/…",
        enabled = !state.saving,
    )
    // Saves only `maxUrl`; the button is enabled only when the trimmed text differs from what is
    // stored.
    PoolButton(
        text = "Сохранить ссылку",
        onClick = { model.saveCoachPersonal(row.userId, CoachPersonalRequest(maxUrl = url.trim())) },
        variant = PoolButtonVariant.Secondary,
        enabled = !state.saving && url.trim() != stored.orEmpty(),
        compact = true,
        modifier = Modifier.padding(top = 8.dp),
    )
    // The hint describes the stored link, not what is typed in the field.
    Text(
        text = if (stored != null) {
            "Под фото на сайте — кнопка «Написать в Max», открывает этот профиль."
        } else {
            "Без ссылки кнопки «Написать в Max» на сайте нет. Ссылку берут в MAX: профиль → «Поделиться»."
        },
        modifier = Modifier.padding(top = 6.dp),
        color = Neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}

/** Чистка анкеты перед сравнением и отправкой: пробелы по краям срезаны,
 *  пустая дата рождения — null, образование пропущено через filledEducation. */
private fun cleaned(data: CoachProfileData): CoachProfileData = data.copy(
    fullName = data.fullName.trim(),
    birthDate = data.birthDate?.takeIf { it.isNotBlank() },
    title = data.title.trim(),
    motto = data.motto.trim(),
    education = data.education.filledEducation(),
)

/** Правка анкеты тренера: одобрение присланного черновика, возврат тренеру
 *  с причиной или сохранение анкеты за тренера. */
@Composable
private fun CoachProfileEditor(
    row: PoolCoachRow,
    specializationLabels: Map<String, String>,
    state: PoolSettingsState,
    model: PoolSettingsViewModel,
    onClose: () -> Unit,
) {
    // A non-null pending draft switches the editor into approve-or-return mode.
    val pendingRow = row.pending
    // Starting data comes from the pending draft first, then from the active profile, and
    // otherwise from an empty profile holding just the row's name.
    val initial = pendingRow?.data ?: row.profile ?: CoachProfileData(fullName = row.name)
    // Анкета живёт в черновике, привязанном к строке тренера.
    var form by rememberDraft(CoachProfileData.serializer(), row) { initial }
    // The dialog flag and reason text are saveable, so the return dialog survives configuration
    // changes.
    var reasonDialog by rememberSaveable { mutableStateOf(false) }
    var reason by rememberSaveable { mutableStateOf("") }

    // Анкета, которая действует сейчас, если пришёл черновик:
    // чем она отличается, напечатано под полями.
    val existingProfile = if (pendingRow != null) row.profile else null
    // Both sides go through `cleaned`, so edge whitespace, a blank birth date or empty education
    // entries do not count as changes; "Иванов " against "Иванов" is not dirty.
    val dirty = cleaned(form) != cleaned(initial)
    val uploading = state.uploading
    // An upload in progress blocks saving just as a save does.
    val busy = state.saving || uploading

    // Миниатюра фото подгружается при смене вложения.
    LaunchedEffect(form.photoAttachmentId) { form.photoAttachmentId?.let(model::loadThumb) }
    val uploadSlot = rememberUploadForm()
    // A sub-slot under the form's upload slot marks uploads that belong to the photo field.
    val photoSlot = "$uploadSlot/photo"
    // An attachment id delivered for this form is written into the draft's photo.
    TakeUploads(state, model, uploadSlot) { _, id ->
        form = form.copy(photoAttachmentId = id)
    }

    // One save spot is shared by the per-section buttons and the bottom button, so that each can
    // tell which one was pressed.
    val saves = rememberSaveSpot()
    // A section save button; it is placed after the photo, "about" and education sections under
    // those block names.
    val saveButton: @Composable (String) -> Unit = { block ->
        BlockSaveButton(
            spot = saves,
            block = block,
            state = state,
            canSave = form.fullName.isNotBlank() && !busy && (pendingRow != null || dirty),
            onSave = {
                if (pendingRow != null) {
                    // Edited data is sent only when dirty; null approves the draft exactly as the
                    // coach submitted it.
                    model.approveCoach(pendingRow.id, if (dirty) cleaned(form) else null, onClose)
                } else {
                    model.saveCoach(row.userId, cleaned(form), onClose)
                }
            },
            modifier = Modifier.padding(top = 12.dp),
            label = if (pendingRow == null) {
                "Сохранить анкету"
            } else if (dirty) {
                "Одобрить с правками"
            } else {
                "Одобрить"
            },
            caption = if (form.fullName.isBlank() && (pendingRow != null || dirty)) {
                "Не сохранить: укажите ФИО"
            } else {
                null
            },
        )
    }

    SettingsPageColumn(
        title = row.name,
        subtitle = row.phone?.takeIf { it.isNotBlank() }?.let(::formatPhone),
        dirty = dirty,
        onBack = onClose,
    ) {
        // The header uses the same priority as the list row: pending draft first, then active
        // profile, then no profile.
        when {
            pendingRow != null -> {
                // Appends the submission date when known, otherwise nothing.
                val stamp = pendingRow.createdAt?.let { " — прислана ${formatDate(it)}" }.orEmpty()
                Text(
                    "Анкета ждёт вашего решения$stamp",
                    color = Magenta700,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                // The remark about the previous profile is appended only when an active profile
                // exists alongside the draft.
                Text(
                    text = "Проверьте и одобрите — опечатку можно поправить прямо здесь. Или верните тренеру с причиной." +
                        if (existingProfile != null) {
                            " Пока действует прежняя анкета: что в ней было иначе, написано под полями."
                        } else {
                            ""
                        },
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            row.profile != null -> {
                Text(
                    "Действующая анкета",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                // Without an update date, the string is empty and the date line is skipped.
                val updated = row.profileUpdatedAt?.let { "Обновлена ${formatDate(it)}." }.orEmpty()
                if (updated.isNotBlank()) {
                    Text(updated, modifier = Modifier.padding(top = 2.dp), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
            }
            else -> {
                Text(
                    "Анкеты нет",
                    color = Neutral700,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                Text(
                    "Тренер пока ничего не присылал. Можно заполнить за него.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        SectionKicker("Фото")
        // The spinner is tied to this form's photo slot, so an upload for another slot does not
        // show here.
        SettingsPhotoBlock(
            photoAttachmentId = form.photoAttachmentId,
            state = state,
            enabled = !busy,
            photoHint = "Так фото увидят родители.",
            onPick = { picked -> model.uploadPhoto(picked, photoSlot) },
            onClear = { form = form.copy(photoAttachmentId = null) },
            uploading = uploading && state.uploadSlot == photoSlot,
        )
        // Each "was" note follows one pattern: shown only while reviewing a draft, and only while
        // that field differs from the active profile.
        if (existingProfile != null && existingProfile.photoAttachmentId != form.photoAttachmentId) {
            WasNote(if (existingProfile.photoAttachmentId == null) "в действующей анкете фото не было" else "в действующей анкете другое фото")
        }
        saveButton("photo")

        SectionKicker("О тренере")
        PoolField(
            value = form.fullName,
            onValueChange = { form = form.copy(fullName = it.take(NAME_MAX)) },
            label = "ФИО",
            placeholder = "Фамилия Имя Отчество",
            enabled = !state.saving,
        )
        if (existingProfile != null && existingProfile.fullName != form.fullName) {
            WasNote("в действующей: ${existingProfile.fullName}")
        }
        Spacer(Modifier.height(14.dp))
        DateField(
            value = form.birthDate.orEmpty(),
            onChange = { form = form.copy(birthDate = it) },
            label = "Дата рождения",
            enabled = !state.saving,
            hint = "Необязательно",
        )
        // The "Без даты" button appears only while a date is set, and clears it to null.
        if (form.birthDate.orEmpty().isNotBlank()) {
            PoolButton(
                text = "Без даты",
                onClick = { form = form.copy(birthDate = null) },
                variant = PoolButtonVariant.Ghost,
                enabled = !state.saving,
                compact = true,
            )
        }
        // `orEmpty` on both sides makes a null date and an empty date compare equal.
        if (existingProfile != null && (existingProfile.birthDate.orEmpty()) != form.birthDate.orEmpty()) {
            // A missing date, or one that `isoToShown` turns into a blank string, is shown as "не
            // указана".
            val was = existingProfile.birthDate?.let(::isoToShown)?.ifBlank { null } ?: "не указана"
            WasNote("в действующей: $was")
        }
        Spacer(Modifier.height(14.dp))
        PoolField(
            value = form.title,
            onValueChange = { form = form.copy(title = it.take(TITLE_MAX)) },
            label = "Звание",
            placeholder = "Например: мастер спорта России",
            enabled = !state.saving,
            hint = "Если есть",
        )
        if (existingProfile != null && existingProfile.title != form.title) {
            WasNote("в действующей: ${existingProfile.title.ifBlank { "без звания" }}")
        }
        Spacer(Modifier.height(14.dp))
        PoolField(
            value = form.motto,
            onValueChange = { form = form.copy(motto = it.take(MOTTO_MAX)) },
            label = "Девиз",
            placeholder = "Например: главное — привить любовь к воде",
            enabled = !state.saving,
            singleLine = false,
            maxLines = 2,
            hint = "Одно-два предложения",
        )
        if (existingProfile != null && existingProfile.motto != form.motto) {
            WasNote("в действующей: ${existingProfile.motto.ifBlank { "без девиза" }}")
        }
        saveButton("about")

        CoachEducationFields(
            education = form.education,
            enabled = !state.saving,
            onChange = { education -> form = form.copy(education = education) },
        )
        // Compares only filled education entries, so blank rows added in the form do not trigger
        // the note.
        if (existingProfile != null &&
            existingProfile.education.filledEducation() != form.education.filledEducation()
        ) {
            // Active education entries are listed through `shownText`, separated by "; ".
            val was = existingProfile.education.filledEducation().joinToString("; ") { it.shownText() }
            WasNote("в действующей: ${was.ifBlank { "образование не указано" }}")
        }
        saveButton("education")

        SectionKicker("Специализация")
        SpecializationChips(
            specializations = specializationLabels,
            selected = form.specializations,
            enabled = !state.saving,
            onToggle = { key ->
                val current = form.specializations
                form = form.copy(specializations = if (key in current) current - key else current + key)
            },
        )
        // Compared as sets, so the same specializations in a different order, such as [a, b] and
        // [b, a], produce no note.
        if (existingProfile != null && existingProfile.specializations.toSet() != form.specializations.toSet()) {
            // Keys without a label in the current map are dropped from the note.
            val was = existingProfile.specializations.mapNotNull(specializationLabels::get).joinToString(", ")
            WasNote("в действующей: ${was.ifBlank { "не выбраны" }}")
        }

        Spacer(Modifier.height(20.dp))
        // Пока открыт диалог «Вернуть тренеру», ошибку показывает он — иначе один текст висит дважды.
        if (!reasonDialog) SettingsError(state.error)
        // The saving text replaces the label only while saving and when `saves.at(null)` holds,
        // which is set by the bottom buttons pressing `null`.
        val saveLabel = if (state.saving && saves.at(null)) {
            "Сохраняем…"
        } else if (pendingRow == null) "Сохранить анкету" else if (dirty) "Одобрить с правками" else "Одобрить"
        // Under review, the bottom button does not require changes, and a second button opens the
        // return dialog.
        if (pendingRow != null) {
            PoolButton(
                text = saveLabel,
                onClick = {
                    saves.press(null)
                    if (pendingRow != null) {
                        model.approveCoach(pendingRow.id, if (dirty) cleaned(form) else null, onClose)
                    } else {
                        model.saveCoach(row.userId, cleaned(form), onClose)
                    }
                },
                fullWidth = true,
                enabled = form.fullName.isNotBlank() && !busy,
            )
            // Clears the previous error before the dialog opens, so that it does not appear inside
            // the dialog.
            PoolButton(
                text = "Вернуть тренеру",
                onClick = {
                    model.clearError()
                    saves.press(null)
                    reasonDialog = true
                },
                variant = PoolButtonVariant.Secondary,
                fullWidth = true,
                enabled = !busy,
                modifier = Modifier.padding(top = 8.dp),
            )
            SettingsNote(
                "Одобренная анкета сразу становится действующей, тренеру придёт уведомление.",
                modifier = Modifier.padding(top = 8.dp),
            )
        } else {
            // Without a draft, the bottom button saves only when the form differs from the
            // starting data.
            PoolButton(
                text = saveLabel,
                onClick = {
                    saves.press(null)
                    if (pendingRow != null) {
                        model.approveCoach(pendingRow.id, if (dirty) cleaned(form) else null, onClose)
                    } else {
                        model.saveCoach(row.userId, cleaned(form), onClose)
                    }
                },
                fullWidth = true,
                enabled = form.fullName.isNotBlank() && !busy && dirty,
            )
        }
        // These blocks save immediately through `saveCoachPersonal`, independent of the draft and
        // its dirty state.
        CoachPersonalBlock(row, state, model)
        CoachMaxBlock(row, state, model)
    }

    // Диалог «Вернуть тренеру» с причиной.
    if (reasonDialog && pendingRow != null) {
        // Length is checked after trimming, so a reason made of spaces does not pass.
        val reasonShort = reason.trim().length < NOTE_MIN
        PoolDialog(
            title = "Вернуть анкету?",
            onDismiss = { reasonDialog = false },
            actions = {
                PoolButton(
                    text = "Отмена",
                    onClick = { reasonDialog = false },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    text = if (state.saving) "Отправляем…" else "Вернуть",
                    onClick = {
                        model.rejectCoach(pendingRow.id, reason.trim()) {
                            // The callback passed to `rejectCoach` hides the dialog, clears the
                            // reason and leaves the editor.
                            reasonDialog = false
                            reason = ""
                            onClose()
                        }
                    },
                    enabled = !reasonShort && !state.saving,
                )
            },
        ) {
            Text(
                text = "Тренер увидит причину у себя в «Анкете» и получит уведомление." +
                    if (row.profile != null) {
                        " Действующая анкета останется прежней."
                    } else {
                        ""
                    },
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                value = reason,
                onValueChange = { reason = it.take(500) },
                label = "Что исправить",
                placeholder = "Например: нужно фото без солнечных очков",
                singleLine = false,
                maxLines = 2,
            )
            Spacer(Modifier.height(6.dp))
            // While the dialog is open, the error is shown here instead of under the form.
            SettingsError(state.error)
        }
    }
}

/** Мелкая строка под полем: что было в действующей анкете. */
@Composable
private fun WasNote(text: String) {
    // Cyan, small text sets the previous value apart from the field above it.
    Text(
        text = text,
        modifier = Modifier.padding(top = 4.dp),
        color = Cyan700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
    )
}
