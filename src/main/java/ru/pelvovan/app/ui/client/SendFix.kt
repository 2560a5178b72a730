package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update

import ru.pelvovan.app.data.remote.OwnAthleteEdit
import ru.pelvovan.app.data.remote.secondParentAsk
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun ClientViewModel.sendFixRequest(form: FixForm) {
    runCatching {
        // Личные данные ученика правим, только если анкета не защищена (guarded).
        // Год рождения шлём, только если он изменился, а дата рождения — нет;
        // для зачисленных учеников ни год, ни дату не отправляем.
        val letYearChange = form.year != form.initialYear
        // A blank birth date never counts as a change, even when one was set before.
        val letBirthChange = !form.birthDate.isBlank() && form.birthDate != form.initialBirthDate

        val sendEdit = !form.guarded

        if (sendEdit) {
            api.editMyAthlete(
                form.athleteId,
                OwnAthleteEdit(
                    firstName = form.firstName.trim(),
                    lastName = form.lastName.trim(),
                    middleName = form.middleName.trim(),
                    birthYear = if (form.enrolled || letBirthChange || !letYearChange) null else form.year.toIntOrNull(),
                    birthDate = if (form.enrolled || !letBirthChange) null else form.birthDate,
                ),
            )
        }

        // Группу меняем, только если родитель выбрал другую.
        if (form.groupId != null && form.groupId != form.initialGroupId) {
            api.changeRequestGroup(form.requestId, form.groupId)
        }

        // Дату старта меняем только в заявке на зачисление и только если она изменилась.
        val startToSend = form.start.toSend
        if (form.kind == "signup" && startToSend != null && startToSend != form.initialStart) {
            api.changeRequestStart(form.requestId, startToSend)
        }

        // The edits run first and in order, so any failed call throws and the request is never
        // resubmitted.
        api.submitRequest(form.requestId)
    }.onSuccess {
        // Отправка ушла: останавливаем fixStarts, закрываем анкету и показываем уведомление.
        fixStarts.cancel()
        _state.update {
            it.copy(
                fix = null,
                message = "Заявка отправлена снова. Администратор ответит в приложении.",
            )
        }
        refresh()
    }.onFailure { e ->
        // Сервер просит подтверждения второго родителя — открываем запрос доступа.
        val second = e.secondParentAsk()
        if (second != null) {
            _state.update {
                it.copy(
                    fix = it.fix?.copy(sending = false),
                    askAccessFor = AccessAsk(form.requestId, second),
                )
            }
            refresh()
            // Returning here keeps the generic error branch from replacing the access prompt with
            // an error message.
            return@onFailure
        }
        val msg = e.userMessage()
        // Возвращаем анкету с ошибкой; согласие требуем, если сервер просит заполнить анкету.
        val asksParentConsent = msg.startsWith("Заполните анкету")
        _state.update {
            it.copy(
                fix = it.fix?.copy(sending = false, error = msg, needsDocuments = asksParentConsent),
            )
        }
        refresh()
    }
}
