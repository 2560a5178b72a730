package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.LaneBeads
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.PoolRequest

private fun LazyListScope.clientSignupScreenContent(
    list: List<PoolRequest>,
    model: ClientViewModel,
    z: Boolean,
    state: State<ClientState>,
) {
            // Заголовок, строка бусин и поясняющий текст; кнопка записи только при пустом списке.
            item {
                Column(
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ScreenHeader(
                        title = when {
                            list.isEmpty() -> "Запишите ребёнка"
                            z -> "Ждём ответа на запрос доступа"
                            else -> "Запрос доступа устарел"
                        },
                    )

                    LaneBeads(0, 7)

                    Spacer(Modifier.height(14.dp))
                    val introText = when {
                        list.isEmpty() ->
                            "Выберите группу по возрасту и отправьте заявку. Администратор подтвердит запись, и расписание появится здесь."
                        z -> "Основной родитель получил ваш запрос. Как только он даст доступ, ребёнок появится здесь — с расписанием, посещениями и квитанциями. Записывать его заново не нужно."
                        else -> "Основной родитель не ответил за две недели. Попросите доступ снова или свяжитесь с ним — записывать ребёнка заново не нужно."
                    }
                    Text(
                        text = introText,
                        color = Neutral700,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    // This button and the "signup-other" item below are mutually exclusive:
                    // exactly one signup button shows, depending on whether list is empty.
                    if (list.isEmpty()) {
                        Spacer(Modifier.height(18.dp))
                        // remember(model) keeps one onClick reference across recompositions, and
                        // it changes only when model does.
                        PoolButton(
                            text = "Записать ребёнка",
                            onClick = remember(model) { model::registerChild },
                            fullWidth = true,
                        )
                    }
                }
            }

            item { ScreenError(signupState(state).error) }

            // Дети, по которым отправлен запрос доступа.
            guardianAskedItems(
                list,
                signupState(state).guardianBusy,
                model::askGuardianAccess,
                model::revokeGuardianRequest,
                false,
            )

            // Запись ещё одного ребёнка показывается, только когда список не пуст.
            if (list.isNotEmpty()) {
                // The fixed key lets the list keep this item's state when rows above it are added
                // or removed.
                item(key = "signup-other") {
                    Column(
                        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PoolButton(
                            text = "Записать другого ребёнка",
                            onClick = remember(model) { model::registerAnotherChild },
                            fullWidth = true,
                            variant = PoolButtonVariant.Ghost,
                        )
                    }
                }
            }

            // Reads signupState(state) again instead of caching it, so the header and rows follow
            // the current state value.
            if (signupState(state).requests.isNotEmpty()) {
                item { Section("Ваши заявки") }
                for (request in signupState(state).requests) {
                    // Lazy list keys must be unique, so two requests with the same id would make
                    // the list throw; the "request-" prefix keeps these keys distinct from
                    // "signup-other".
                    item(key = "request-" + request.id) { RequestStatusRow(request) }
                }
            }
}

private fun signupText(state: MutableState<String>): String {
    return state.value
}
