package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.shownToIso

/**
 * Fills only the blank fields of the open fix form from the saved documents and profile, then
 * loads its groups.
 */
private class ClientViewModelOpenFix(
    private val form: FixForm,
    private val model: ClientViewModel,
    private val athleteId: String,
) {
    suspend operator fun invoke() {
        // При form.guarded бэкенд не вызывается — сохранённое ФИО/ДР не подставляются
        val docs = if (form.guarded) null else runCatching { model.api.documents(athleteId) }.getOrNull()
        // A failed request becomes null, so a backend error leaves the fields as if guarded.
        val me = if (form.guarded) null else runCatching { model.api.me() }.getOrNull()
        // "A B" gives lastName A and firstName B; a blank value gives [""], so names become empty,
        // not null.
        val parts = (docs?.data?.get("customer_fio") ?: "").trim().split(Regex("\\s+"))
        // childMiddleName always takes the saved value, even empty; middleName keeps user input.
        val savedMiddle = docs?.data?.get("child_middle_name").orEmpty()
        val isoDoc = shownToIso(docs?.data?.get("child_birth_date").orEmpty())
        // Проверяем requestId — если форму уже закрыли/открыли другую,
        // данные чужой загрузки не применяем.
        model._state.update { s ->
            val f = s.fix
            if (f == null || f.requestId != form.requestId) s
            else s.copy(fix = f.copy(
                birthDate = f.birthDate.ifBlank { isoDoc },
                middleName = f.middleName.ifBlank { savedMiddle },
                childMiddleName = savedMiddle,
                initialBirthDate = f.initialBirthDate.ifBlank { isoDoc },
                year = f.year.ifBlank { f.birthDate.ifBlank { isoDoc }.take(4) },
                saved = docs?.saved == true || isoDoc.isNotBlank(),
                // ФИО: введённое в форме сохраняем; иначе берём из профиля
                // (если непустое), иначе из распарсенного customer_fio.
                lastName = f.lastName?.takeIf { it.isNotBlank() }
                    ?: me?.lastName?.takeIf { it.isNotBlank() } ?: parts.getOrNull(0),
                firstName = f.firstName?.takeIf { it.isNotBlank() }
                    ?: me?.firstName?.takeIf { it.isNotBlank() } ?: parts.getOrNull(1),
            ))
        }
        // После инициализации дефолтов загружаем группы для этой формы.
        model._state.value.fix?.takeIf { it.requestId == form.requestId }?.let(model::loadFixGroups)
    }
}
