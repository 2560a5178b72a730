/*
 * Renders the admin screens for one athlete: a read-only card, an edit sheet, and a dialog for
 * changing a person's login phone. The card and the sheet both collect AdminViewModel.state and
 * find the athlete by id in currentAdminState(state).athletes, so they redraw whenever that shared
 * state changes. The card sends back, refresh, openRequest and serverTransferAthlete calls to the
 * model. The phone dialog holds no model at all: the caller passes its current phone, busy flag
 * and error, and gets the typed number back through onSave.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700

/**
 * Карточка одного спортсмена. Состояние — из общего [AdminViewModel.state].
 */
@Composable
fun AthleteCardScreen(
    model: AdminViewModel,
) {
    val state by model.state.collectAsState()
    // With no selected athlete the screen returns early and draws nothing.
    val athleteId = currentAdminState(state).selectedAthleteId ?: return
    val role = model.currentRole()
    // The athlete can still be null if the selected id is missing from the list. The header then
    // shows "Спортсмен", the status shows the active label and the transfer dialog never opens.
    val athlete = currentAdminState(state).athletes.firstOrNull { it.id == athleteId }
    val athleteList = @Composable {
            HeaderBar(onBack = { model.back() }, title = athlete?.fullName ?: "Спортсмен")
            AppHeroCard(modifier = Modifier.padding(horizontal = 24.dp), gradient = true) {
                if (athlete?.displayName != null) Text("«${athlete.displayName}»", style = AppTypography.titleSmall, color = WhiteText)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Дата рождения ${formatBirthDate(athlete?.birthDate.orEmpty())}",
                    style = AppTypography.bodySmall,
                    color = WhiteMuted,
                    modifier = Modifier.testTag("admin.athlete.birthDate"),
                )
                // Both null and any unknown status string fall to the else branch and read as an
                // active enrolment.
                Text(
                    when (athlete?.status) {
                        "pending" -> "Ожидает записи"
                        "inactive" -> "Неактивен"
                        "left" -> "Выбыл"
                        else -> "Запись активна"
                    },
                    style = AppTypography.bodySmall,
                    color = WhiteMuted,
                    modifier = Modifier.testTag("admin.athlete.status"),
                )
            }
            SectionHeader("Группа", modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
            // Matches on lastGroupId, so a missing athlete or an unknown group id shows "Группа не
            // найдена" instead of failing.
            val group = currentAdminState(state).groups.find { it.id == athlete?.lastGroupId }
            GroupCard("🏊", group?.name ?: "Группа не найдена")

            SectionHeader("Родители", modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
            val parents = currentAdminState(state).parentsOfAthlete(athleteId)
            // With no linked parents, a grey hint card takes the place of the parent rows.
            if (parents.isEmpty()) {
                Card(modifier = Modifier.padding(horizontal = 24.dp), shape = AppShapes.large, colors = CardDefaults.cardColors(containerColor = GreyBg), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
                    Text("Родителя пока нет — привяжите его через заявку (F-10).", modifier = Modifier.padding(14.dp), style = AppTypography.bodySmall, color = Neutral600)
                }
            } else {
                parents.forEach { p ->
                    PersonRow(title = p.name, subtitle = formatPhone(p.phone), onCall = {}, onTelegram = {}, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
                }
            }
            // The button is disabled only by an explicit false. Both null and a missing athlete
            // leave it enabled.
            Button(
                onClick = { model.openRequest(athleteId) },
                enabled = athlete?.canCreateRequest != false,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                shape = AppShapes.medium,
            ) { Text("Создать заявку на доп-занятие", style = AppTypography.labelLarge) }
            // Both values are remembered so the dialog's visibility and the chosen group survive
            // recomposition.
            var showTransfer by remember { mutableStateOf(false) }
            var transferGroup by remember { mutableStateOf<String?>(null) }
            // Only ADMIN sees the transfer action; other roles get the card without it.
            if (role == UserRole.ADMIN) {
                SectionHeader("Действия", modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                OutlinedButton(
                    onClick = { showTransfer = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .testTag("admin.athlete.transfer"),
                    shape = AppShapes.medium,
                ) { Text("Перевести в другую группу", style = AppTypography.labelLarge) }
            }
            Spacer(Modifier.height(24.dp))

            // The dialog also needs a non-null athlete, which lets the lambdas below read
            // athlete.id and lastGroupId directly.
            if (showTransfer && athlete != null) {
                AlertDialog(
                    onDismissRequest = { showTransfer = false },
                    title = { Text("Перевод в другую группу", style = AppTypography.titleMedium) },
                    text = {
                        Column {
                            // Offers only active groups other than the current one. If none are
                            // left, the list is empty and confirm stays disabled.
                            currentAdminState(state).groups
                                .filter { it.id != athlete.lastGroupId && it.isActive }
                                .forEach { g ->
                                    val on = transferGroup == g.id
                                    Card(
                                        onClick = { transferGroup = g.id },
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp).testTag("admin.athlete.transfer.${g.id}"),
                                        shape = AppShapes.medium,
                                        colors = CardDefaults.cardColors(containerColor = if (on) ChipSelectedBg else GreyBg),
                                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                    ) {
                                        Text(g.name, modifier = Modifier.padding(12.dp), style = AppTypography.bodyMedium, color = if (on) MagentaW700 else InkW)
                                    }
                                }
                        }
                    },
                    confirmButton = {
                        TextButton(
                            enabled = transferGroup != null,
                            onClick = {
                                model.serverTransferAthlete(athlete.id, transferGroup!!)
                                showTransfer = false
                                transferGroup = null
                            },
                        ) { Text("Перевести") }
                    },
                    dismissButton = { TextButton(onClick = { showTransfer = false }) { Text("Отмена") } },
                )
            }
    }
    // Pull-to-refresh, which calls model.refresh(), is given only to admins.
    if (role == UserRole.ADMIN) PoolListPullToRefresh(onRefresh = { model.refresh() }) { athleteList() }
    else athleteList()
}

/**
 * Лист «Редактировать спортсмена»: дата рождения, имя, фамилия и имя-ярлык.
 */
@Composable
fun EditAthleteSheet(
    vm: AdminViewModel,
    athleteId: String,
    onClose: () -> Unit,
) {
    val state by vm.state.collectAsState()
    // If the athlete has left the list, the sheet renders nothing.
    val athlete = currentAdminState(state).athletes.firstOrNull { it.id == athleteId } ?: return
    SimpleSheetContent(
        title = "Редактировать спортсмена",
        onDismiss = onClose,
        testTag = "admin.athlete.edit.sheet",
    ) {
        // Input keeps only digits and dots and is cut to 10 characters, the length of ДД.ММ.ГГГГ.
        // For example "12a.05.2010x" becomes "12.05.2010".
        var birth by remember { mutableStateOf(athlete.birthDate.orEmpty()) }
        OutlinedTextField(
            value = birth,
            onValueChange = { birth = it.filter { c -> c == '.' || c.isDigit() }.take(10) },
            label = { Text("Дата рождения (ДД.ММ.ГГГГ)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin.athlete.edit.birthDate"),
        )

        Spacer(Modifier.height(12.dp))
        // Without stored name parts, fullName is split at its first space: "Иванов Пётр" gives
        // first name "Пётр" and last name "Иванов". With no space, the whole fullName becomes the
        // first name and the last name is empty.
        var firstName by remember { mutableStateOf(athlete.firstName ?: athlete.fullName.substringAfter(" ", athlete.fullName)) }
        var lastName by remember { mutableStateOf(athlete.lastName ?: athlete.fullName.substringBefore(" ", "")) }
        OutlinedTextField(
            value = firstName,
            onValueChange = { firstName = it },
            label = { Text("Имя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("admin.athlete.edit.firstName"),
        )
        OutlinedTextField(
            value = lastName,
            onValueChange = { lastName = it },
            label = { Text("Фамилия") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("admin.athlete.edit.lastName"),
        )
        Text(
            "Имя-ярлык звучит обезличенно на экране балласта: #",
            style = AppTypography.labelSmall,
            color = Neutral600,
            modifier = Modifier.padding(top = 12.dp),
        )
        var displayName by remember { mutableStateOf(athlete.displayName.orEmpty()) }
        // The "#" prefix is only drawn in front of the field, so displayName holds the text
        // without it.
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = { Text("Имя-ярлык (необязательно)") },
            placeholder = { Text("#Щегол") },
            singleLine = true,
            prefix = { Text("#") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .testTag("admin.athlete.edit.displayName"),
        )
        Text(
            "Раскладка проверяется по тексту, не по выбранному языку",
            style = AppTypography.labelSmall,
            color = Neutral600,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .testTag("admin.athlete.edit.layoutHint"),
        )

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {},
            enabled = false,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin.athlete.edit.save"),
            shape = AppShapes.medium,
        ) { Text("Сохранить", style = AppTypography.labelLarge) }
        Spacer(Modifier.height(8.dp))
    }
}

/** Диалог смены номера, с которым человек входит в кабинет и приложение. */
@Composable
fun LoginPhoneDialog(
    currentPhone: String,
    title: String,
    isFamilyMember: Boolean,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The field starts empty rather than prefilled with the current number.
    var newPhone by remember { mutableStateOf("") }
    // This is a plain string comparison, and a blank entry never counts as the same. Typing
    // exactly currentPhone makes this true, which blocks confirm and shows the field error.
    val sameAsCurrent = newPhone.isNotBlank() && newPhone == currentPhone
    PoolDialog(
        title = title,
        onDismiss = onDismiss,
        onConfirm = { onSave(newPhone) },
        confirmEnabled = !busy && !sameAsCurrent && newPhone.isNotBlank(),
    ) {
        // weight is available here because the content runs in a column scope. With fill = false
        // the block shrinks to its text, and long text scrolls instead of pushing the dialog's
        // buttons away.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // listOfNotNull drops the missing parts before joining. A blank currentPhone removes
            // the first sentence, and isFamilyMember = false removes the last one, leaving just
            // the middle sentence.
            Text(
                listOfNotNull(
                    currentPhone.takeIf { it.isNotBlank() }?.let { "Сейчас входит с номером ${formatPhone(it)}." },
                    "После смены кабинет и приложение откроются только с новым номером, пароль прежний.",
                    if (isFamilyMember) "Номер меняется у одного взрослого — у остальных взрослых семьи свои номера." else null,
                ).joinToString(" "),
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Человек выйдет из кабинета и приложения на всех устройствах — скажите ему новый номер. Если номер держит пустая учётка (без детей, оплат и заявок), она закроется сама, и номер перейдёт сюда.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The field is locked while busy, so the number cannot change under a pending save.
            PhoneField(
                newPhone,
                { newPhone = it },
                label = "Новый номер",
                error = if (sameAsCurrent) "Это и есть нынешний номер" else null,
                enabled = !busy,
            )
            // A null or blank error shows nothing; otherwise the error appears below the field in
            // magenta.
            error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
    }
}
