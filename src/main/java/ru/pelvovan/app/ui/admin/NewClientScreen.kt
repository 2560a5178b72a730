/*
 * Renders the admin form for a new client from an immutable NewClientForm snapshot and sends every
 * edit back through viewModel.editForm as a copy-transform lambda, so the screen keeps no state of
 * its own. The list runs from the contact fields to the group picker, whose content depends on the
 * loading state, then the comment, the consent check and the save button. Saving calls
 * viewModel.saveClient(). When form.twins is set, a dialog over the list offers
 * saveClient("different"), openCard or closeClientTwins. Group rows get their one-line summary
 * from groupMeta and scheduleLine, which build it from the coach, the slots and the free places.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group

/**
 * The caller passes in form, so a change made through editForm shows on screen only after a new
 * form reaches this function.
 */
@Composable
fun NewClientScreen(viewModel: AdminViewModel, form: NewClientForm) {
    // The back gesture and the header's onBack both go through closeNewClient, so the two exits
    // behave the same.
    PoolBackHandler { viewModel.closeNewClient() }
    // Найдены похожие клиенты: открыть карточку или всё же создать отдельно.
    form.twins?.let {
        // The dialog is composed only while twins is non-null; its first callback calls saveClient
        // with "different", while the main button calls saveClient() with no argument.
        NewClientTwinDialog(
            it,
            { viewModel.saveClient("different") },
            viewModel::openCard,
            viewModel::closeClientTwins,
        )
    }
    // The fixed sections are single item blocks, and the group rows are keyed by id so each row
    // keeps its identity when the loaded list changes.
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    title = "Новый клиент",
                    subtitle = "телефон, ребёнок, группа",
                    onBack = viewModel::closeNewClient,
                )
                Text(
                    "Родитель войдёт по этому номеру. Договор и анкету он заполнит сам в приложении.",
                    color = Neutral700,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(bottom = 14.dp),
                )
                // Each text field is disabled while form.saving is true, so the values being saved
                // can't be edited mid-request.
                PhoneField(
                    form.phone,
                    onValueChange = { value -> viewModel.editForm { it.copy(phone = value) } },
                    label = "Телефон родителя",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.parentName,
                    onValueChange = { value -> viewModel.editForm { it.copy(parentName = value) } },
                    label = "ФИО родителя",
                    placeholder = "Фамилия Имя",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.child,
                    onValueChange = { value -> viewModel.editForm { it.copy(child = value) } },
                    label = "Фамилия и имя ребёнка",
                    placeholder = "Петров Артём",
                    enabled = !form.saving,
                )
                Spacer(Modifier.height(14.dp))
                // The input is reduced to digits and cut to four characters before it reaches the
                // form: typing "20a18x9" gives "201889", which take(4) cuts to "2018".
                PoolField(
                    value = form.year,
                    onValueChange = { value ->
                        viewModel.editForm { it.copy(year = value.filter(Char::isDigit).take(4)) }
                    },
                    label = "Год рождения",
                    placeholder = "2018",
                    keyboardType = KeyboardType.Number,
                    enabled = !form.saving,
                    modifier = Modifier.widthIn(max = 140.dp),
                )
                // Шапка-подсказка секции «Группа».
                SectionKicker("Группа")
                // The choice follows form.yearValid, computed by NewClientForm and not from the
                // raw text here; the list below always shows form.groups as loaded, so this line
                // only describes that list.
                val subtitle = if (form.yearValid) {
                    "Группы для ${form.year} года рождения со свободными местами"
                } else {
                    "Все группы со свободными местами — укажите год рождения, и список сузится"
                }
                Text(
                    subtitle,
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        when {
            // The loading check comes first, so a groups list that is still empty during a load
            // shows the loading text and not the "no groups" message.
            form.loadingGroups -> item { Text("Загрузка групп…", color = Neutral700, fontSize = 13.sp, modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp)) }
            // This branch is reached only once loading has finished and no groups came back.
            form.groups.isEmpty() -> item { Text("Групп со свободными местами нет — добавьте клиента в лист ожидания, как только место появится.", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp)) }
            else -> items(form.groups, key = { it.id }) { g ->
                val gi = form.groups.indexOf(g)
                // Selection is stored as the group id in form.groupId, with null meaning
                // nothing is selected. Tapping the selected row clears the selection, and tapping
                // any other row moves it there.
                val selected = (g.id == form.groupId)
                // The click uses the selected value from the last composition: with groupId = 7,
                // tapping row 7 sets null and tapping row 9 sets 9.
                Column(
                    Modifier
                        .padding(horizontal = PoolScreenPadding)
                        .padding(bottom = 8.dp)
                        .clickable { viewModel.editForm { f -> f.copy(groupId = if (selected) null else g.id) } },
                ) {
                    Text(g.name, fontSize = 13.sp, lineHeight = 17.sp, fontWeight = FontWeight.SemiBold)
                    // Joins the coach, the schedule and the free places into one grey line under
                    // the group name.
                    Text(g.groupMeta(), color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp, modifier = Modifier.padding(top = 3.dp))
                    if (selected) {
                        // Only the selected row shows this confirmation, and it repeats the group
                        // name that goes into the contract.
                        Text("Выбрано — в договор пойдёт «${g.name}»", color = Neutral700, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                Spacer(Modifier.height(14.dp))
                PoolField(
                    value = form.comment,
                    onValueChange = { value -> viewModel.editForm { it.copy(comment = value) } },
                    label = "Комментарий",
                    placeholder = "откуда пришли, что умеет…",
                    enabled = !form.saving,
                )
            }
        }

        item {
            // The toggle writes the new checked value straight into form.consent, and helpText
            // below reads that same flag.
            PoolConsentCheck(
                checked = form.consent,
                title = "Родитель согласился на обработку персональных данных",
                subtitle = "Фамилия ребёнка, год рождения, справки и посещаемость — для договора, допуска к воде и квитанций.",
                onToggle = { z -> viewModel.editForm { it.copy(consent = z) } },
            )
        }

        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // Whether the button is enabled depends only on form.canSave, defined on
                // NewClientForm; while saving, the label changes to the progress text.
                PoolButton(
                    text = if (form.saving) "Заводим…" else "Создать клиента",
                    onClick = { viewModel.saveClient() },
                    enabled = form.canSave,
                    fullWidth = true,
                )
                // The text depends only on consent, so the consent hint appears even when other
                // fields are still empty, and the password note appears once consent is ticked.
                val helpText = if (!form.consent) {
                    "Без согласия родителя клиента не завести: спросите и отметьте галку выше."
                } else {
                    "Новой семье пароль для входа покажем сразу после создания. Абонемент продадите из карточки."
                }
                Text(
                    helpText,
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
                )
            }
        }
    }
}

/**
 * listOfNotNull drops a null coach, and takeIf turns a blank name into null so it is dropped too;
 * the schedule and free-place parts are always present. With no coach and free = 3, the result is
 * "<schedule> · свободно 3", and with free = 0 it ends in "мест нет".
 */
private fun Group.groupMeta(): String = listOfNotNull(
    coachName?.takeIf { it.isNotBlank() }, scheduleLine(this), if (free > 0) "свободно $free" else "мест нет"
).joinToString(" · ")

/** Название дисциплины группы по её коду. */
fun disciplineTitle(code: String?): String = when (code) {
    "fins" -> "в ластах"; "aqua" -> "аквааэробика"; "preschool" -> "дошкольники"
    "classic" -> "классика"; "sync" -> "синхронное"; else -> "плавание"
}

/**
 * «пн, ср 17:30 · вт, чт 17:00» — слоты сгруппированы по времени, группы идут по самому раннему дню,
 * дни внутри группы по возрастанию.
 */
fun scheduleLine(group: Group): String = (group.slots ?: emptyList())
    .groupBy { it.shownTime }
    .entries
    .sortedBy { (_, list) -> list.minOf { it.weekday } }
    .joinToString(" · ") { (time, list) ->
        val days = list.map { it.weekday }.sorted().joinToString(", ") { weekdayShort(it) }
        "$days $time"
    }
    .ifBlank { "расписание не задано" }
