/*
 * Renders the staff dialog that creates or edits an event and hands the result back as a flat
 * field map. EventDialog seeds one MutableState per field from the given StaffEvent, or from
 * defaults when it is null. It passes those states into EventDialogContent, which edits them in
 * place. It also builds the map on Save. CoverPreview shows the uploaded cover or a placeholder.
 * Picking, uploading and removing the cover are left to the caller's callbacks, and this code only
 * reflects the cover and uploading arguments.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral300
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.StaffEvent

/** Общая форма создания и редактирования мероприятия. */
@Composable
private fun EventDialog(
    title: String,
    event: StaffEvent?,
    singleDay: Boolean,
    loading: Boolean,
    publishHint: String,
    cover: EventCover?,
    onPickCover: () -> Unit,
    onRemoveCover: () -> Unit,
    uploading: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (Map<String, Any?>) -> Unit,
) {
    // Every field state is keyed on event, so passing a different event resets all fields to its
    // values. With a null event (creating) the typed values survive recomposition.
    val titleState = remember(event) { mutableStateOf(event?.title.orEmpty()) }
    val startState = remember(event) { mutableStateOf(event?.startDate.orEmpty()) }
    val endState = remember(event) { mutableStateOf(event?.endDate.orEmpty()) }
    // A positive cost is shown as a whole number, so 1500.75 becomes "1500". A zero or negative
    // cost, or a new event, starts with an empty field.
    val costState =
        remember(event) {
            mutableStateOf(
                if (event != null && event.cost > 0) event.cost.toLong().toString() else "",
            )
        }
    // The stored mode string is split on commas, trimmed and stripped of blanks. For example
    // "online, cash," gives online and cash. It is only read once, when the state below is first
    // created.
    val modeList = event?.paymentMode.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val modesState = remember(event) { mutableStateOf(modeList.toSet()) }
    val phoneState = remember(event) { mutableStateOf(event?.transferPhone.orEmpty()) }
    val bankState = remember(event) { mutableStateOf(event?.transferBank.orEmpty()) }
    val detailsState = remember(event) { mutableStateOf(event?.detailsForParents.orEmpty()) }
    // Publishing to the site is on by default for a new event or when the event carries no value.
    val publishState = remember(event) { mutableStateOf(event?.publishToSite ?: true) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RectangleShape,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(title.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface)
                // The two flags are derived here from the live states, so the warnings inside the
                // content update as soon as phone, bank or mode selection changes.
                EventDialogContent(
                    singleDay, 
                    hasTransferDetails = phoneState.value.isNotBlank() && bankState.value.isNotBlank(), 
                    hasPaymentMode = modesState.value.isNotEmpty(), 
                    cover, 
                    event, 
                    titleState, 
                    startState, 
                    endState,
                    costState, 
                    modesState, 
                    phoneState, 
                    bankState, 
                    detailsState, 
                    uploading, 
                    onPickCover,
                    onRemoveCover, 
                    publishState
                )
                Spacer(Modifier.height(16.dp))
                // The buttons share the row 0.4 to 0.6, giving Save the wider slot.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                    PoolButton("Отмена", onDismiss, PoolButtonVariant.Ghost, modifier = Modifier.weight(0.4f))
                    PoolButton(
                        if (loading) "Сохраняем…" else "Сохранить",
                        {
                            // A single-day form always copies the start date into the end.
                            // Otherwise a blank end falls back to start, so start S with empty end
                            // is sent as S to S.
                            val effectiveEnd =
                                if (singleDay) startState.value else endState.value.ifBlank { startState.value }
                            // The map keys are what the caller receives. Cost is digits-only and
                            // at most six characters, so toIntOrNull cannot overflow. An empty
                            // cost is sent as 0.0. Modes are joined with commas in the set's
                            // insertion order.
                            onSubmit(
                                mapOf(
                                    "title" to titleState.value.trim(),
                                    "startDate" to startState.value,
                                    "endDate" to effectiveEnd,
                                    "cost" to (costState.value.toIntOrNull()?.toDouble() ?: 0.0),
                                    "paymentMode" to modesState.value.joinToString(","),
                                    "transferPhone" to phoneState.value,
                                    "transferBank" to bankState.value,
                                    "detailsForParents" to detailsState.value.trim(),
                                    "publishToSite" to publishState.value,
                                ),
                            )
                        },
                        modifier = Modifier.weight(0.6f),
                        enabled = !loading && startState.value.isNotBlank() && titleState.value.isNotBlank()
                    )
                }
            }
        }
    }
}

/**
 * Draws the scrollable field list and writes every edit straight into the states owned by
 * EventDialog. It does not validate beyond the inline hints.
 */
@Composable
private fun ColumnScope.EventDialogContent(
    singleDay: Boolean,
    hasTransferDetails: Boolean,
    hasPaymentMode: Boolean,
    cover: EventCover?,
    event: StaffEvent?,
    titleState: MutableState<String>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    costState: MutableState<String>,
    modesState: MutableState<Set<String>>,
    phoneState: MutableState<String>,
    bankState: MutableState<String>,
    detailsState: MutableState<String>,
    uploading: Boolean,
    onPickCover: () -> Unit,
    onRemoveCover: () -> Unit,
    publishState: MutableState<Boolean>,
) {
    // With weight and fill = false the scroll area takes at most the space left after the title
    // and button row, so the buttons stay visible when the form is taller than the dialog.
    Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        PoolField(
            value = titleState.value,
            onValueChange = { v -> titleState.value = v },
            label = "Название",
            hint = "Соревнования на призы клуба",
        )
        Spacer(Modifier.height(12.dp))

        DateField(
            value = startState.value,
            onChange = { v -> startState.value = v },
            label = "Начало",
        )
        Spacer(Modifier.height(12.dp))
        DateField(
            value = endState.value,
            onChange = { v -> endState.value = v },
            label = "Окончание",
            hint =
                if (!singleDay && endState.value.isNotBlank() && endState.value < startState.value) {
                    "Окончание раньше начала"
                } else {
                    "Пусто — мероприятие на один день"
                },
        )

        Spacer(Modifier.height(12.dp))
        PoolField(
            value = costState.value,
            onValueChange = { v -> costState.value = v.filter { it.isDigit() }.take(6) },
            label = "Стоимость участия, ₽",
            keyboardType = KeyboardType.Number,
            error =
                when {
                    modesState.value.size > 1 -> "Родителю придут все выбранные способы оплаты"
                    modesState.value.contains("cash") -> "Деньги приносят администратору"
                    modesState.value.contains("coach") -> "Деньги отдают тренеру"
                    modesState.value.contains("phone") -> "Родителю придут номер, банк и что написать в комментарии"
                    modesState.value.contains("online") -> "Родителю уйдёт QR на эту сумму"
                    else -> null
                },
        )

        Spacer(Modifier.height(12.dp))
        SectionKicker("Форма оплаты — можно несколько")

        // Toggling adds or removes one mode key in a new set, so selecting a mode twice cannot
        // duplicate it and removing an absent mode changes nothing.
        val setMode: (String, Boolean) -> Unit = { mode, on ->
            modesState.value =
                if (on) {
                    modesState.value + mode
                } else {
                    modesState.value - mode
                }
        }
        PoolConsentCheck(
            checked = modesState.value.contains("online"),
            onCheckedChange = { on -> setMode("online", on) },
            label = "Онлайн",
            hint = "При записи родителю приходит QR на эту сумму, есть квитанции.",
        )
        Spacer(Modifier.height(6.dp))
        PoolConsentCheck(
            checked = modesState.value.contains("cash"),
            onCheckedChange = { on -> setMode("cash", on) },
            label = "Наличными в бассейне",
            hint = "Деньги приносят администратору, оплату отмечаете вы.",
        )
        Spacer(Modifier.height(6.dp))
        PoolConsentCheck(
            checked = modesState.value.contains("coach"),
            onCheckedChange = { on -> setMode("coach", on) },
            label = "Наличными тренеру",
            hint = "Деньги отдают тренеру, оплату отмечаете вы.",
        )
        Spacer(Modifier.height(6.dp))
        PoolConsentCheck(
            checked = modesState.value.contains("phone"),
            onCheckedChange = { on -> setMode("phone", on) },
            label = "Переводом по номеру телефона",
            hint = "Семья переводит по номеру в указанный банк; ей напишем: в комментарии к переводу обязательно указать, за кого. Оплату отмечаете вы.",
        )
        // Transfer fields appear only while the phone mode is checked. Unchecking hides them but
        // keeps their text in state, and that text is still submitted.
        if (modesState.value.contains("phone")) {
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = phoneState.value,
                onValueChange = { v ->
                    phoneState.value =
                        v.filter { it.isDigit() || it in "+ -()" }.take(20)
                },
                label = "Номер телефона для перевода",
                hint = "+7 913 123-45-67",
                keyboardType = KeyboardType.Phone,
            )
            Spacer(Modifier.height(8.dp))
            PoolField(
                value = bankState.value,
                onValueChange = { v -> bankState.value = v.take(80) },
                label = "Банк",
                hint = "Например, Сбербанк",
            )
            // This warning needs both phone and bank to be non-blank before it disappears.
            if (!hasTransferDetails) {
                Text(
                    "Укажите номер телефона и банк для перевода",
                    color = Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        if (!hasPaymentMode) {
            Text(
                "Выберите форму оплаты",
                color = Magenta700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        Spacer(Modifier.height(12.dp))
        PoolField(
            value = detailsState.value,
            onValueChange = { v -> detailsState.value = v },
            label = "Подробности",
            hint = "Где собираемся, что взять",
            singleLine = false,
            minLines = 2,
        )
        Spacer(Modifier.height(14.dp))

        SectionKicker("Картинка")
        Text(
            "Афиша мероприятия: на сайте и в «Мероприятиях» у клиентов. " +
                "Фото JPG или PNG.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        CoverPreview(cover)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The label prefers the uploading state, then offers replacement when a cover id
            // exists, and otherwise offers an upload. The button is disabled during an upload.
            PoolButton(
                when {
                    uploading -> "Загружаем…"
                    cover?.id != null -> "Заменить картинку"
                    else -> "Загрузить картинку"
                },
                onPickCover,
                variant = PoolButtonVariant.Secondary,
                enabled = !uploading,
                compact = true,
            )
            // Removal is offered only for an existing cover and is hidden while an upload runs.
            if (cover?.id != null && !uploading) {
                PoolButton(
                    "Убрать",
                    onRemoveCover,
                    variant = PoolButtonVariant.Ghost,
                    destructive = true,
                    compact = true,
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        PoolConsentCheck(
            checked = publishState.value,
            onCheckedChange = { v -> publishState.value = v },
            label = "Опубликовать на сайте",
            hint =
                "Мероприятие появится на главной странице сайта с картинкой. " +
                    "Кнопка «Записаться» ведёт в личный кабинет: записывают ребёнка после входа.",
        )
        // This note is shown only when creating, since event is null only in that case.
        if (event == null) {
            Text(
                "Всем клиентам придёт уведомление «Объявлена запись на новое мероприятие» с его названием.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Chooses between a fixed 120 dp placeholder and the loaded cover image, based solely on whether
 * the cover has an id.
 */
@Composable
private fun CoverPreview(cover: EventCover?) {
    if (cover?.id == null) {
        Box(
            modifier =
                Modifier.fillMaxWidth().height(120.dp).background(Neutral300).border(1.dp, MaterialTheme.colorScheme.outline),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Картинка не загружена",
                style = MaterialTheme.typography.bodySmall,
                color = Neutral700,
            )
        }
    } else {
        // The cover URL is the configured center address plus the event-covers path and the id. If
        // the returned model is null or empty, the function returns early and nothing is drawn in
        // place of the image.
        val model =
            rememberPrivateMediaModel(
                "${ru.pelvovan.app.BuildConfig.CENTER_URL}/api/media/event-covers/${cover.id}",
            )
                ?.takeIf { it.isNotEmpty() } ?: return
        // The image is cropped to fill the full width at 140 dp, which is taller than the
        // placeholder box.
        AsyncImage(
            model = model,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(140.dp),
        )
    }
}
