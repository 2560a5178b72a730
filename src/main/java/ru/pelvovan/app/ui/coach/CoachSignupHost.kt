/*
 * Decides what the coach sees while signing a child up, based on CoachRequestsViewModel state.
 * While state.form is set, the signup form replaces the caller's content. Otherwise the content is
 * shown, with a confirmation dialog over it while state.sent is set. Every field in the form
 * writes back through requests.edit with a copy lambda, and text is cut to a fixed length on each
 * change. While form.sending is true the fields are disabled. groupLine builds the caption shown
 * under each group choice.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PhoneField
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.ui.admin.scheduleLine
import ru.pelvovan.app.ui.common.StartDateQuestion

/** Подпись группы в форме записи: расписание, годы рождения, места и подходит ли ребёнок по году. */
internal fun groupLine(group: Group, year: Int?): String = listOfNotNull(
    scheduleLine(group).takeIf { it.isNotBlank() },
    group.intake ?: group.birthYears?.takeIf { it.isNotEmpty() }?.sorted()?.joinToString(", ")?.let { "$it г. р." },
    if (group.free == 0) "мест нет" else "мест: ${group.free}",
    when {
        // The fit phrase appears only when a birth year is known and the group's fits is true or
        // false; null gives no phrase.
        year == null -> null
        group.fits == true -> "подходит по году"
        group.fits == false -> "не по году рождения"
        else -> null
    },
).joinToString(" · ")

/**
 * Хост записи ребёнка тренером: показывает [content], а открытую форму записи
 * ([CoachRequestsViewModel.openForm]) — вместо него. После отправки — итог.
 */
@Composable
fun CoachSignupHost(requests: CoachRequestsViewModel, content: @Composable () -> Unit) {
    val state by requests.state.collectAsStateWithLifecycle()
    val form = state.form
    // Returning here keeps content and the sent dialog out of composition while the form is open.
    if (form != null) {
        CoachSignupFormScreen(form, state, requests)
        return
    }
    content()
    // Both the outside dismiss and the button call dismissSent, which is what removes the dialog.
    state.sent?.let { sent ->
        PoolDialog(
            if (sent.fixed) "Заявка исправлена" else "Заявка отправлена",
            requests::dismissSent,
            { PoolButton("Понятно", requests::dismissSent) },
        ) {
            Text(sent.who, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(
                "Администратор проверит и согласует — ответ придёт уведомлением, а заявка появится в «Мои заявки».",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }
}

@Composable
private fun CoachSignupFormScreen(form: CoachSignupForm, state: CoachRequestsState, requests: CoachRequestsViewModel) {
    // While the form is open, system back closes the form instead of leaving the screen.
    PoolBackHandler(onBack = requests::closeForm)
    val busy = form.sending
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = PoolScreenPadding),
    ) {
        ScreenHeader(
            if (form.fixId != null) "Исправить заявку" else "Добавить ребёнка",
            "в свою группу — после согласования администратором",
            requests::closeForm,
        )
        form.returnNote?.let {
            Text("Администратор вернул заявку: $it", color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
        }
        SectionKicker("Родитель")
        PhoneField(form.phone, { v -> requests.edit { copy(phone = v) } }, enabled = !busy)
        // Lengths are cut on every edit, so pasted text is trimmed too. Limits are 120 for the
        // parent's name, 60 for each child name part and 500 for the comment.
        PoolField(form.parentName, { v -> requests.edit { copy(parentName = v.take(120)) } }, label = "ФИО родителя", enabled = !busy)
        // A hint under the parent fields, shown only when it is not blank.
        state.hint?.text?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(top = 4.dp), color = Cyan700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        SectionKicker("Ребёнок")
        PoolField(form.lastName, { v -> requests.edit { copy(lastName = v.take(60)) } }, label = "Фамилия", enabled = !busy)
        PoolField(form.firstName, { v -> requests.edit { copy(firstName = v.take(60)) } }, label = "Имя", enabled = !busy)
        PoolField(form.middleName, { v -> requests.edit { copy(middleName = v.take(60)) } }, label = "Отчество — если есть", enabled = !busy)
        DateField(form.birthDate, { v -> requests.edit { copy(birthDate = v) } }, label = "Дата рождения", enabled = !busy)
        SectionKicker("Группа")
        when {
            // Loaded groups win over the loading and failed flags, so an existing list stays
            // visible. If there are no groups and neither flag is set, the coach has no groups.
            state.groups.isNotEmpty() -> state.groups.forEach { g ->
                PoolRadio(form.groupId == g.id, { requests.edit { copy(groupId = g.id) } }, g.name, groupLine(g, form.year))
            }
            state.groupsLoading -> Loading()
            state.groupsFailed -> PoolButton("Повторить", requests::retryGroups, PoolButtonVariant.Secondary, compact = true)
            else -> Text(
                "Своих групп у вас нет — записать ребёнка можно только в свою. Группы назначает администратор.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
        // The start date question appears only after a group is chosen.
        if (form.groupId != null) {
            StartDateQuestion(form.start, requests::pickStart, requests::retryStart, enabled = !busy)
        }
        Spacer(Modifier.height(8.dp))
        PoolField(
            form.comment, { v -> requests.edit { copy(comment = v.take(500)) } },
            label = "Комментарий администратору — необязательно", singleLine = false, minLines = 2, enabled = !busy,
        )
        PoolConsentCheck(
            form.consent, "Родитель согласен на обработку персональных данных",
            "Без согласия заявку не отправить.", { v -> requests.edit { copy(consent = v) } },
        )
        // Lists the fields the form reports as missing; nothing is shown when it is empty.
        form.missing.takeIf { it.isNotEmpty() }?.let {
            Text("Не заполнено: ${it.joinToString(", ")}", color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
        form.error?.let { Text(it, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp) }
        Spacer(Modifier.height(10.dp))
        // The button depends only on form.canSend. While sending, only its label changes here.
        PoolButton(
            if (busy) "Отправляем…" else "Отправить администратору", requests::send,
            enabled = form.canSend, fullWidth = true,
        )
        Spacer(Modifier.height(24.dp))
    }
}
