package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.NewClientRequest
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.data.remote.userMessage

/**
 * Сохранение формы нового клиента. Без [conflict] сначала ищет возможных дублей и, если они есть,
 * показывает их в форме вместо записи на сервер. Если сервер отвечает конфликтом дублей, форма
 * показывает найденных дублей вместе с кодом конфликта.
 */
internal suspend fun AdminViewModel.saveClient(
    conflict: String?,
    form: NewClientForm,
) {
    // With a conflict code the user has already seen the twins, so the search is skipped and the
    // request carries the code instead.
    val twins = if (conflict == null) clientTwins(form) else emptyList()
    // Пока шёл поиск дублей, сохранение могло быть отменено.
    if (conflict == null && _state.value.form?.saving != true) return
    // The twins replace the write, and saving is cleared so the form stays editable.
    if (conflict == null && twins.isNotEmpty()) {
        _state.update { it.copy(form = it.form?.copy(saving = false, twins = TwinsFound(twins))) }
        return
    }
    runCatching {
        // A non-numeric year throws here and ends in onFailure as an error message. The parent
        // name splits at the first space, so "Anna Petrova" gives first "Anna" and last "Petrova",
        // and a single word leaves the last name null.
        api.addClient(
            NewClientRequest(
                birthYear = form.year.toInt(),
                lastName = form.childLast,
                firstName = form.childFirst,
                phone = phoneForServer(form.phone),
                parentLastName = form.parentName.trim().substringAfter(' ', "").trim().ifBlank { null },
                parentFirstName = form.parentName.trim().substringBefore(' ').trim().ifBlank { null },
                groupId = form.groupId,
                consentPd = form.consent,
                comment = form.comment.trim().ifBlank { null },
                twin = conflict,
            ),
        )
    }.onSuccess { created ->
        val child = form.child.trim()
        // Блок с паролем появляется только если сервер выдал непустой пароль;
        // иначе остаётся прежний.
        val loginPassword = created.password?.ifBlank { null }?.let { password ->
            LoginPassword(
                child,
                created.parentPhone ?: phoneForServer(form.phone),
                password,
                created.parentName ?: form.parentName.trim().ifBlank { null },
            )
        }
        _state.update {
            it.copy(
                query = "",
                form = null,
                loginPassword = loginPassword ?: it.loginPassword,
                message =
                    when {
                        // Enrolled takes priority over the already-existing case.
                        created.enrolled -> "Клиент создан — заполните анкету"
                        !created.athleteCreated -> "$child уже был заведён"
                        else -> "Клиент создан. Группу можно подобрать позже."
                    },
            )
        }
        search("", "any")
        openCard(created.athleteId)
    }.onFailure { ex ->
        val found = ex.twinConflict()
        if (found != null) {
            // Сервер сообщил о конфликте дублей — показываем дублей вместе с его кодом.
            val serverTwins = clientTwins(form)
            _state.update { it.copy(form = it.form?.copy(saving = false, twins = TwinsFound(serverTwins, found))) }
            return
        }
        // Other failures keep the form and its input open and show the error.
        _state.update { it.copy(form = it.form?.copy(saving = false), error = ex.userMessage()) }
    }
}
