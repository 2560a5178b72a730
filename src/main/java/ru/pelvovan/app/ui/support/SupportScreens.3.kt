package ru.pelvovan.app.ui.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.SupportPerson

// The inbox error item and the pick dialog that lets a user choose a recipient.
private fun readQuery(state: MutableState<String?>): String? {
    return state.value
}

private fun openPersonThread(model: SupportViewModel, query: MutableState<String?>, person: SupportPerson) {
    // The query is cleared before the thread opens.
    query.value = null
    // Открыть тред с этим человеком.
    model.openThreadOf(
        person.id,
        person.name, false)
}

@Composable
private fun InboxErrorItem(
    model: SupportViewModel,
    state: State<SupportState>,
    scope: LazyItemScope
) {
    // remember(model) keeps the retry callback's identity stable until the model changes.
    ErrorState("Очередь не загрузилась", inboxState(state).error, remember(model) { model::loadInbox })
}

@Composable
private fun SupportPickDialog(api: SupportViewModel, state: SupportState, admins: Boolean, onPick: (SupportPerson) -> Unit, onDismiss: () -> Unit) {
    // Keyed on Unit, so recipients load once each time the dialog enters composition; a change of
    // admins while it is shown does not reload them.
    LaunchedEffect(Unit) { api.loadRecipients() }
    val list = if (admins) state.recipients?.admins else state.recipients?.coaches
    PoolDialog(
        title = if (admins) "Написать администратору" else "Написать тренеру",
        onDismiss = onDismiss,
        footer = { PoolButton("Отмена", onDismiss, PoolButtonVariant.Ghost) },
        content = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                // A write error takes priority and replaces both the loading text and the list,
                // even when recipients are already loaded.
                val err = state.writeError
                if (err != null) {
                    Text(err, color = Color(0xFFB4462F), fontSize = 13.sp, lineHeight = 17.sp)
                } else if (list == null) {
                    Text("Загружаем…", color = Neutral700, fontSize = 14.sp)
                } else if (list.isEmpty()) {
                    Text(
                        text = if (admins) "Администраторов, кроме вас, нет — или сервер ещё не обновлён." else "Тренеров, кроме вас, нет.",
                        color = Neutral700,
                        fontSize = 14.sp,
                        lineHeight = 19.sp
                    )
                } else {
                    // Keying remember on onPick and p keeps each row's click lambda stable across
                    // recompositions; a null name shows a placeholder.
                    list.forEach { p -> PoolRadio(false, remember(onPick, p) { { onPick(p) } }, p.name ?: "Без имени") }
                }
            }
        }
    )
}
