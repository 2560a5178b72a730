package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ExpelledInfo
import ru.pelvovan.app.data.remote.PendingRequest

/** List content of the rejoin screen: header, group choice, start day, comment and the send button. */
private fun LazyListScope.rejoinScreenContent(
    group: String?, form: RejoinForm?, athlete: Athlete, onBack: () -> Unit, info: ExpelledInfo,
    request: PendingRequest?, state: State<ClientState>, model: ClientViewModel,
    clientId: String, comment: MutableState<String>, onSubmitted: () -> Unit,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp)) {
            ScreenHeader(title = "Заявка на зачисление", subtitle = athlete.fullName, onBack = onBack)
            Text(
                "${info.text}. Выберите группу и день, с которого ребёнок снова начнёт ходить, " +
                    "проверьте анкету — администратор подтвердит зачисление.",
                modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 10.dp),
                fontSize = 15.sp, color = Neutral700, lineHeight = 22.sp,
            )
            // A returned request is fixed elsewhere, while a waiting one only needs an answer, so
            // the wording differs.
            if (request != null) {
                NoteText(
                    if (request.returned) "Заявку вернули на исправление — исправьте её в «Детях»."
                    else "Заявка в группу «${request.group}» уже ждёт решения — дождитесь ответа.",
                    Cyan700,
                )
            }
        }
    }
    item { ScreenError(state.value.error) }
    // The loader takes priority over the empty-groups message, so nothing after the error line
    // appears until the transfer groups arrive.
    if (state.value.loadingTransfer) item { ScreenLoader() }
    else if (state.value.transferGroups.isEmpty()) item {
        Text("Открытых групп пока нет.",
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 0.dp),
            fontSize = 14.sp, color = Neutral500)
    } else {
        groupChoices(this, state.value.transferGroups, group, "rejoin") { model.pickRejoinGroup(group, it) }
        // Start day choice appears only once a group is picked.
        if (form != null && group != null) item { SlotPicker(form, model, clientId, state) }
        // The questionnaire card is shown even before a group is picked and receives a possibly
        // null form.
        item { RejoinAnketaCard(form, model, athlete, state) }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp)) {
                PoolField(
                    value = comment.value,
                    onValueChange = { comment.value = it.take(500) },
                    label = "Комментарий для администратора",
                    placeholder = "удобные дни, вопросы…",
                )
            }
        }
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                PoolButton(
                    "Отправить заявку",
                    enabled = form != null && group != null && form.start.readyFor(group) && request == null && !state.value.busy,
                    onClick = { model.submitRejoin(comment.value, onSubmitted) },
                )
                // A null form has no error, so the message and its fix button show only once a
                // form exists.
                val problem = form?.error
                if (problem != null) {
                    Text(problem,
                        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                        fontSize = 14.sp, color = Magenta700, lineHeight = 19.sp)
                    // Problems with the questionnaire get a direct way to fix them.
                    if (problem.contains("анкет", ignoreCase = true)) {
                        Spacer(Modifier.height(6.dp))
                        PoolButton("Изменить в анкете", onClick = { model.openAnketa(athlete) },
                            variant = PoolButtonVariant.Secondary)
                    }
                }
                Text(
                    "Администратор ответит в чате. Когда запись подтвердят, расписание и квитанции снова появятся в приложении.",
                    modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                    fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
                )
            }
        }
    }
    // The bottom gap is added in every branch, including loading and empty states.
    item { Spacer(Modifier.height(24.dp)) }
}
