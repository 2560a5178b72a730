/*
 * Shows a coach's profile form driven by CoachProfileViewModel state. It loads on entry, shows a
 * loading or error view until a response is loaded, and then renders a scrolling form. Edits to
 * the form go through viewModel.edit with copy lambdas, and submitting goes through a confirmation
 * dialog. The personal-training link, the MAX link and the calendar setting instead call their own
 * view-model save methods and read back the server response. statusLine and personalWho turn the
 * response into status text, while SpecializationChips and CoachEducationFields hold no state and
 * report every change through callbacks.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect

import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FilePickBlock
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.CoachEducation
import ru.pelvovan.app.data.remote.CoachPersonal
import ru.pelvovan.app.data.remote.CoachProfileResponse
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_plus

/**
 * Applied with take() in the full-name field's onChange, so a 200-character paste keeps only its
 * first 160 characters, with no error shown.
 */
private const val NAME_MAX = 160

/**
 * Character cap on the motto, enforced by take() on every edit.
 */
private const val MOTTO_MAX = 300

/**
 * Character cap on the title, enforced the same way as the name.
 */
private const val TITLE_MAX = 120

private const val PERSONAL_URL_MAX = 2000

private const val PHOTO_REFUSAL =
    "Для анкеты подходит фото JPEG или PNG"

private const val PHOTO_THUMB_PX = 360

internal val PHOTO_MIMES = setOf("image/jpeg", "image/png")

/**
 * A linkedMapOf keeps insertion order, so the chips appear in exactly this order. Keys are what
 * gets stored in form.specializations, and values are only labels. The map is used only when the
 * server sends an empty map.
 */
private val DEFAULT_SPECIALIZATIONS = linkedMapOf(
    "classic" to "Классическое плавание",
    "fins" to "Плавание в ластах",
    "sync" to "Синхронное плавание",
    "preschool" to "Дошкольники",
)

/**
 * Анкета инструктора: фото, сведения о себе, образование, специализация
 * и ссылки для родителей.
 */
@Composable
fun CoachProfileScreen(viewModel: CoachProfileViewModel, onBack: () -> Unit) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started; each
    // new state recomposes the whole screen.
    val st by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    val resp = st.loaded
    // Until a response exists, nothing below is built; st.failed picks between the error view,
    // whose retry calls load again, and the spinner.
    if (resp == null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Анкета", onBack = onBack)
            if (st.failed) ErrorState(
                title = "Анкета не загрузилась",
                text = "Проверьте интернет и попробуйте ещё раз.",
                onRetry = viewModel::load,
            ) else Loading()
        }
        // The early return means the dialog state and the form are only composed once a response
        // is present.
        return
    }
    val form = st.form
    // busy blocks photo actions and submitting, but the text fields check only st.sending, so the
    // coach can keep typing while a photo uploads.
    val busy = st.sending || st.uploading
    // Пустой список с сервера заменяем стандартным.
    val specs = resp.specializations.ifEmpty { DEFAULT_SPECIALIZATIONS }
    // The status is derived from the server response only, not from unsent edits in the form.
    val (statusText, statusHint, statusTone) = statusLine(resp)
    // Подтверждение перед отправкой анкеты на согласование.
    var showConfirm by remember { mutableStateOf(false) }
    // The confirm button closes the dialog before calling submit, so a second tap cannot start
    // another submit from the same dialog; showConfirm uses plain remember and resets after a
    // configuration change.
    if (showConfirm) PoolDialog(
        title = "Отправить анкету администратору?",
        onDismiss = { showConfirm = false },
        actions = {
            PoolButton("Отмена", { showConfirm = false }, variant = PoolButtonVariant.Secondary)
            PoolButton("Отправить", { showConfirm = false; viewModel.submit() })
        },
    ) {
        Text(
            "Проверьте, что приложили фото и заполнили все поля: анкету " +
                "разместят на сайте бассейна, её увидят родители.",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The list is only a warning and never blocks sending. Education counts as missing when
        // every row's university is blank, which includes an empty list, because all() on an empty
        // list is true. For example, one row with only a faculty still reports education as
        // missing.
        val missing = buildList {
            if (form.photoAttachmentId == null) add("фото")
            if (form.title.isBlank()) add("звание")
            if (form.motto.isBlank()) add("девиз")
            if (form.specializations.isEmpty()) add("специализация")
            if (form.education.all { it.university.isBlank() }) add("образование")
        }
        // When nothing is missing, only the general reminder is shown.
        if (missing.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Сейчас не заполнено: ${missing.joinToString(", ")}.",
                color = Magenta700,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
        }
    }

    // The form is wrapped so that st.loading and a reload through load are tied to the whole
    // scrolling column.
    PoolRefreshBox(st.loading, viewModel::load) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = PoolScreenPadding),
        ) {
        ScreenHeader("Анкета", "что увидят родители — после согласования", onBack)
        Text(
            statusText,
            color = statusTone,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        // Each statusLine branch except the current-profile one without a profileUpdatedAt returns
        // a hint, so this line appears in most states.
        statusHint?.let {
            Text(
                it,
                Modifier.padding(top = 2.dp),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }

        // --- Фото ---
        SectionKicker("Фото")
        // Превью показываем, когда фото есть или загружается.
        if (form.photoAttachmentId != null || st.uploading) {
            // The preview row appears while an upload is running even if no attachment id is set
            // yet, so the spinner has somewhere to show.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(120.dp)
                        .clip(RoundedCornerShape(PoolCornerSmall))
                        .background(Neutral100),
                    contentAlignment = Alignment.Center,
                ) {
                    // The loaded image is used only if it belongs to the current attachment id, so
                    // after replacing or removing a photo the old picture is not shown.
                    val photo = st.photo?.takeIf { st.photoFor == form.photoAttachmentId }
                    when {
                        // Branch order matters: an upload in progress wins over an existing image,
                        // and the final branch is the spinner for a photo that is attached but not
                        // yet loaded.
                        st.uploading -> CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = Cyan700,
                            strokeWidth = 2.dp,
                        )
                        photo != null -> Image(
                            photo,
                            contentDescription = "Фото в анкете",
                            modifier = Modifier.size(120.dp),
                            contentScale = ContentScale.Crop,
                        )
                        // The failure text appears only when no matching image is available.
                        st.photoFailed -> Text(
                            "фото есть, но открыть его здесь не вышло",
                            Modifier.padding(8.dp),
                            color = Neutral700,
                            fontSize = 12.5.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 16.sp,
                        )
                        else -> CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = Cyan700,
                            strokeWidth = 2.dp,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Two texts only: uploading, or a hint about how parents will see the photo.
                    Text(
                        if (st.uploading) "Загружаем фото…"
                        else "Так фото увидят родители.",
                        color = Neutral700,
                        fontSize = 13.5.sp,
                        lineHeight = 18.sp,
                    )
                    // The remove button is hidden during an upload and disabled while sending.
                    if (!st.uploading) PoolButton(
                        "Убрать фото", viewModel::removePhoto,
                        variant = PoolButtonVariant.Ghost, compact = true,
                        enabled = !busy, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // file is always null here, so the block holds no selection of its own; the picked file
        // goes straight to addPhoto. The shoot label switches to retake once an attachment id
        // exists.
        FilePickBlock(
            file = null,
            busy = busy,
            onPicked = viewModel::addPhoto,
            shootLabel = if (form.photoAttachmentId != null) "Переснять" else "Сфотографироваться",
            pickLabel = "Выбрать из галереи",
        )

        // --- О себе ---
        SectionKicker("О себе")
        // The field is disabled only while sending; editing during an upload is allowed.
        PoolField(
            form.fullName, { v -> viewModel.edit { it.copy(fullName = v.take(NAME_MAX)) } },
            label = "ФИО", placeholder = "Фамилия Имя Отчество", enabled = !st.sending,
        )
        Spacer(Modifier.height(14.dp))
        // A missing birth date is shown as an empty string; whatever DateField hands back is
        // stored as-is.
        DateField(
            value = form.birthDate.orEmpty(),
            onChange = { v -> viewModel.edit { it.copy(birthDate = v) } },
            label = "Дата рождения",
            enabled = !st.sending,
            hint = "Необязательно",
        )
        Spacer(Modifier.height(14.dp))
        // Truncated to TITLE_MAX on each keystroke.
        PoolField(
            form.title, { v -> viewModel.edit { it.copy(title = v.take(TITLE_MAX)) } },
            label = "Звание", placeholder = "Например: мастер спорта России",
            enabled = !st.sending, hint = "Если есть",
        )
        Spacer(Modifier.height(14.dp))
        // A multi-line field, so line breaks are kept; the length is capped at MOTTO_MAX.
        PoolField(
            form.motto, { v -> viewModel.edit { it.copy(motto = v.take(MOTTO_MAX)) } },
            label = "Девиз", placeholder = "Например: главное — привить любовь к воде",
            singleLine = false, minLines = 2,
            enabled = !st.sending, hint = "Одно-два предложения",
        )

        // --- Образование ---
        CoachEducationFields(
            education = form.education,
            enabled = !st.sending,
            onChange = { list -> viewModel.edit { it.copy(education = list) } },
        )

        // --- Специализация ---
        SectionKicker("Специализация")
        // Chips are built from specs, so a selected key that is not in the map gets no chip and
        // stays in the list untouched.
        SpecializationChips(
            specializations = specs,
            selected = form.specializations,
            enabled = !st.sending,
            onToggle = { key -> viewModel.edit { f ->
                val cur = f.specializations
                // The toggle removes the key if present, otherwise appends it at the end, so the
                // list never holds duplicates. For example, ["fins"] followed by a tap on sync
                // gives ["fins","sync"], and a tap on fins then gives ["sync"].
                f.copy(specializations = if (key in cur) cur - key else cur + key)
            } },
        )

        Spacer(Modifier.height(20.dp))
        // The view model's error text sits just above the submit button.
        st.error?.let {
            Text(
                it,
                Modifier.padding(bottom = 8.dp),
                color = Magenta700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        // The button only opens the dialog. It is enabled when the name is non-blank, nothing is
        // busy, and either the form has edits or nothing is pending. So with a pending profile and
        // no edits it stays disabled, and any edit enables it again.
        PoolButton(
            if (st.sending) "Отправляем…" else "Отправить на согласование",
            onClick = { showConfirm = true },
            enabled = form.fullName.isNotBlank() && !busy && (st.dirty || resp.pending == null),
            fullWidth = true,
        )
        Text(
            "Родители увидят анкету, когда её одобрит администратор. Он может " +
                "поправить её или вернуть с причиной.",
            Modifier.padding(top = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )

        // --- Персональные тренировки ---
        SectionKicker("Персональные тренировки")
        // This part reads resp.personal, the value the server last returned, not the form, so it
        // does not wait for approval.
        val personal = resp.personal
        // A change saves at once through savePersonal. Taps during a save are ignored in the
        // callback rather than by disabling the checkbox.
        PoolConsentCheck(
            checked = personal.enabled,
            onToggle = { v -> if (!st.personalSaving) viewModel.savePersonal(v) },
            title = "Веду персональные тренировки",
            subtitle = "Под вашим фото на сайте появится кнопка «Записаться на " +
                "персональную тренировку». Она ведёт по ссылке на запись — её вставит " +
                "администратор, или вставьте сами. Действует сразу, без согласования.",
            legalLinks = false,
        )
        // The link field, the save button and the hint exist only while the server reports the
        // option as enabled.
        if (personal.enabled) {
            // Кто поставил отметку: сам инструктор или администратор.
            personalWho(personal)?.let { who ->
                Text(
                    who,
                    Modifier.padding(bottom = 8.dp),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            // st.personalUrl is the editable copy, and personal.url is the saved value, so the
            // hint below reflects what was saved, not what is typed.
            PoolField(
                st.personalUrl,
                viewModel::editPersonalUrl,
                label = "Ссылка на запись",
                placeholder = "https://…",
                enabled = !st.personalSaving,
            )
            // Enabled only after the typed link differs from the saved one, as tracked by
            // personalUrlDirty.
            PoolButton(
                if (st.personalSaving) "Сохраняем…" else "Сохранить ссылку",
                onClick = { viewModel.savePersonal(withUrl = true) },
                variant = PoolButtonVariant.Secondary,
                enabled = !st.personalSaving && st.personalUrlDirty,
                compact = true,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Magenta warns that without a saved link the site button is absent.
            Text(
                if (personal.url != null) "Кнопка на сайте ведёт по этой ссылке."
                else "Без ссылки на запись кнопки на сайте нет.",
                Modifier.padding(top = 6.dp),
                color = if (personal.url != null) Neutral700 else Magenta700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        // --- Профиль в MAX ---
        SectionKicker("Профиль в MAX")
        Text(
            "Вставьте ссылку на свой профиль в MAX: под вашим фото на сайте появится " +
                "кнопка «Написать в Max» — родители напишут вам напрямую. Действует " +
                "сразу, без согласования.",
            Modifier.padding(bottom = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // This field shares the personalSaving flag with the personal-training section, so saving
        // either link disables both fields and relabels both buttons.
        PoolField(
            st.maxUrl,
            viewModel::editMaxUrl,
            label = "Ссылка на профиль в MAX",
            placeholder = "https://max.ru/…",
            enabled = !st.personalSaving,
        )
        // Enabled only when maxUrlDirty reports an unsaved change.
        PoolButton(
            if (st.personalSaving) "Сохраняем…" else "Сохранить ссылку",
            onClick = viewModel::saveMaxUrl,
            variant = PoolButtonVariant.Secondary,
            enabled = !st.personalSaving && st.maxUrlDirty,
            compact = true,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Like the personal link hint, this text depends on the saved personal.maxUrl, not on the
        // typed st.maxUrl.
        Text(
            if (personal.maxUrl != null) "Кнопка «Написать в Max» на сайте открывает этот профиль."
            else "Без ссылки кнопки «Написать в Max» на сайте нет. Ссылку берут в MAX: профиль → «Поделиться».",
            Modifier.padding(top = 6.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )

        // --- Другой календарь ---
        st.calendar?.let { cal ->
            SectionKicker("Другой календарь")
            // The whole calendar block is composed only when st.calendar is non-null.
            PoolConsentCheck(
                checked = cal.allowOverBusy,
                onToggle = viewModel::setOverBusy,
                title = "Разрешить бассейну ставить тренировки поверх другой занятости в моём календаре",
                subtitle = "Без галки на часы, занятые в другом календаре, тренировку не " +
                    "поставят и не перенесут. С галкой — могут, и сообщений о накладках " +
                    "не будет.",
                legalLinks = false,
            )
            // The first matching case wins. If any other calendars are connected, their titles are
            // listed, for example "Подключено: A, B.". Otherwise the text depends on whether
            // personal training is enabled.
            Text(
                when {
                    cal.busy.isNotEmpty() -> {
                        val names = cal.busy.joinToString(", ") { it.title }
                        "Подключено: $names."
                    }
                    personal.enabled ->
                        "Другой календарь пока не подключён — это раздел " +
                            "«Интеграция с другим календарём»."
                    else ->
                        "Другой календарь пока не подключён. Раздел " +
                            "«Интеграция с другим календарём» появится, когда " +
                            "стоит галка «Веду персональные тренировки»."
                },
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        // Bottom spacing so the last section is not flush against the screen edge when scrolled to
        // the end.
        Spacer(Modifier.height(28.dp))
        }
    }
}

/** Заголовок, пояснение и цвет строки статуса анкеты. */
private fun statusLine(resp: CoachProfileResponse): Triple<String, String?, Color> {
    val pending = resp.pending
    // A pending submission overrides any earlier decision or current profile.
    if (pending != null) {
        // The date suffix is added only when the pending entry has createdAt; otherwise the title
        // ends without a date.
        val since = pending.createdAt?.let { " с ${formatDate(it)}" }.orEmpty()
        // The extra sentence about the previous profile still being in force is appended only when
        // an approved profile exists.
        return Triple(
            "На согласовании у администратора$since",
            "Можно поправить и отправить снова — новая анкета придёт вместо этой." +
                (if (resp.profile != null) " Пока действует прежняя." else ""),
            Cyan700,
        )
    }
    val decision = resp.lastDecision
    // A rejection is shown only if the profile was not updated after the decision. For example,
    // with a decision at T2 and a profile updated at T1 < T2 it is shown, and with an update after
    // T2 it is not. If either timestamp is null, the rejection is shown.
    val profileAt = resp.profileUpdatedAt
    // Отказ показываем, только если анкету не правили после решения.
    val rejected = decision != null && decision.status == "rejected" &&
        (profileAt == null || decision.decidedAt == null || profileAt < decision.decidedAt)
    // Order of cases is rejected, then an existing profile, then no profile at all.
    return when {
        // The admin's note is appended after a colon only when it is non-blank.
        decision != null && rejected -> Triple(
            "Администратор вернул анкету" + decision.note?.takeIf { it.isNotBlank() }
                ?.let { ": $it" }.orEmpty(),
            if (resp.profile != null) "Действует прежняя анкета. Поправьте и отправьте снова."
            else "Поправьте и отправьте снова.",
            Magenta700,
        )
        // The hint is null when profileUpdatedAt is missing, so the screen then shows no second
        // line.
        resp.profile != null -> Triple(
            "Действующая анкета",
            profileAt?.let { "Обновлена ${formatDate(it)}. Изменения снова уйдут администратору на согласование." },
            Ink,
        )
        else -> Triple(
            "Анкеты пока нет",
            "Заполните и отправьте — родители увидят её, когда администратор одобрит.",
            Neutral700,
        )
    }
}

/** Кто отметил персональные тренировки и когда; null, если отметки нет. */
private fun personalWho(p: CoachPersonal): String? {
    // With the option off, nothing is shown regardless of the other fields.
    if (!p.enabled) return null
    // The date suffix is empty when enabledAt is null.
    val at = p.enabledAt?.let { ", ${formatDate(it)}" }.orEmpty()
    // A self-set mark takes precedence over an admin name.
    if (p.enabledBySelf) return "Отмечено вами$at"
    if (p.enabledByName != null) return "Отметил(а) администратор ${p.enabledByName}$at"
    // Enabled, but neither by self nor with an admin name: no attribution line.
    return null
}

/** Плитки специализаций с отметкой выбранных. */
@Composable
fun SpecializationChips(
    specializations: Map<String, String>,
    selected: List<String>,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    // На широком экране — четыре плитки в ряд, иначе две.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth comes from the box's constraints, so the count follows the space given to this
        // component, not the whole screen.
        val columns = if (maxWidth >= 720.dp) 4 else 2
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // chunked splits the entries into rows, so 5 entries with 2 columns give rows of 2, 2
            // and 1.
            for (row in specializations.entries.chunked(columns)) {
                // IntrinsicSize.Min together with fillMaxHeight on each chip makes every chip in a
                // row as tall as the tallest, so a two-line label does not leave shorter
                // neighbours.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for ((key, label) in row) {
                        // selected is a list, so membership is a linear scan, which is enough for
                        // a handful of keys.
                        val on = key in selected
                        PoolButton(
                            text = if (on) "✓ $label" else label,
                            onClick = { onToggle(key) },
                            variant = if (on) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            enabled = enabled,
                            compact = true,
                            maxLines = 2,
                        )
                    }
                    // A short last row is padded with weighted spacers so its chips keep the same
                    // width as the full rows above.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Образование: до трёх вузов с факультетом. */
@Composable
fun CoachEducationFields(
    education: List<CoachEducation>,
    enabled: Boolean,
    onChange: (List<CoachEducation>) -> Unit,
) {
    // Пустой список показываем одной пустой строкой.
    val shown = education.ifEmpty { listOf(CoachEducation()) }
    // The list is rebuilt from shown, not education, so typing into the blank placeholder row
    // emits a one-element list and turns it into real data.
    val setAt = { i: Int, f: (CoachEducation) -> CoachEducation ->
        onChange(shown.mapIndexed { j, e -> if (j == i) f(e) else e })
    }

    SectionKicker("Образование (необязательно)")
    // Rows are addressed by index, so the edit and remove lambdas act on the row at their own
    // position.
    shown.forEachIndexed { i, e ->
        if (i > 0) Spacer(Modifier.height(18.dp))
        // Line breaks are turned into spaces and the value is cut to 200 characters, so the
        // university stays one line.
        PoolField(
            e.university, { v -> setAt(i) { it.copy(university = v.replace('\n', ' ').take(200)) } },
            label = "Университет", placeholder = "например, ТГПУ", enabled = enabled,
        )
        Spacer(Modifier.height(8.dp))
        // The faculty field gets the same newline replacement and 200-character cap as the
        // university.
        PoolField(
            e.faculty, { v -> setAt(i) { it.copy(faculty = v.replace('\n', ' ').take(200)) } },
            label = "Факультет", placeholder = "например, физической культуры", enabled = enabled,
        )
        // A lone empty row gets no remove button. Removing the only filled row emits an empty
        // list, which is shown again as one blank row.
        if (shown.size > 1 || e.university.isNotBlank() || e.faculty.isNotBlank())
            PoolButton(
                "Убрать", onClick = { onChange(shown.filterIndexed { j, _ -> j != i }) },
                variant = PoolButtonVariant.Ghost, compact = true, enabled = enabled,
                modifier = Modifier.padding(top = 4.dp),
            )
    }
    // Adding is offered only below three rows; each add appends a blank entry at the end.
    if (shown.size < 3) PoolButton(
        "Добавить ещё образование", { onChange(shown + CoachEducation()) },
        variant = PoolButtonVariant.Secondary, compact = true, icon = Res.drawable.ic_plus,
        enabled = enabled, modifier = Modifier.padding(top = 10.dp),
    )
}
